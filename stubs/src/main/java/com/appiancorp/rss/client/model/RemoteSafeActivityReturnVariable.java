// Stand-in for the host's remote smart-service return variable: a name and a typed value.
package com.appiancorp.rss.client.model;

import com.appiancorp.suiteapi.type.TypedValue;

public class RemoteSafeActivityReturnVariable {
  private String name;
  private TypedValue value;

  public RemoteSafeActivityReturnVariable name(String name) {
    this.name = name;
    return this;
  }

  public RemoteSafeActivityReturnVariable value(TypedValue value) {
    this.value = value;
    return this;
  }

  public String getName() {
    return name;
  }

  public TypedValue getValue() {
    return value;
  }
}
