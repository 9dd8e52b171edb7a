// Stand-in for the host platform's names of the properties that an object query can return or filter on.
package com.appiancorp.expr.server.fn.object;

public enum ObjectPropertyName {
  ID("id"),
  SIZE_AS_FLOAT("sizeAsFloat"),
  CREATED_AT("createdAt"),
  TYPE_ID("typeId");

  private final String parameterName;

  ObjectPropertyName(String parameterName) {
    this.parameterName = parameterName;
  }

  public String getParameterName() {
    return parameterName;
  }
}
