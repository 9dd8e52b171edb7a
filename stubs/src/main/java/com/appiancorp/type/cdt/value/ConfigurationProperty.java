// Stand-in for the host platform's configuration property record: a key and a value of any type.
package com.appiancorp.type.cdt.value;

import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Value;

public class ConfigurationProperty {
  private final Record record;

  ConfigurationProperty(Record record) {
    this.record = record;
  }

  public String getKey() {
    return (String) record.getValue("key").getValue();
  }

  public Value getValue() {
    return record.getValue("value");
  }
}
