// Stand-in for the host platform's value whose fields can be read by name.
package com.appiancorp.type.cdt.value.bridge;

import java.util.Map;
import java.util.Set;

public interface FieldAddressableValue {
  Set<Map.Entry<String, Object>> entrySet();
}
