// Stand-in for the host platform's query criteria: a condition on the properties of a queried row.
package com.appiancorp.common.query;

import java.util.Map;

public abstract class Criteria {
  /** Whether a row, given as the storage of its properties by name, meets the condition. */
  public abstract boolean test(Map<String, Object> row);
}
