// Stand-in for the host's remote smart-service input parameter: a name and a typed value.
package com.appiancorp.rss.client.model;

import com.appiancorp.suiteapi.type.TypedValue;

public class RemoteActivityClassParameter {
  private String name;
  private TypedValue value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TypedValue getValue() {
    return value;
  }

  public void setValue(TypedValue value) {
    this.value = value;
  }
}
