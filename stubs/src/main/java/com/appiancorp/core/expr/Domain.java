// Stand-in for the host platform's function domains.
package com.appiancorp.core.expr;

public enum Domain {
  SYS
}
