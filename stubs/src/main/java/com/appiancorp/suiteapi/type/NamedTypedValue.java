// Stand-in for the host platform's named field of a data type.
package com.appiancorp.suiteapi.type;

public class NamedTypedValue {
  private final String name;
  private final Long instanceType;

  public NamedTypedValue(String name, Long instanceType) {
    this.name = name;
    this.instanceType = instanceType;
  }

  public String getName() {
    return name;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public TypeRef getTypeRef() {
    return new TypeRef(instanceType);
  }
}
