// Stand-in for the host platform's reference to a data type by id.
package com.appiancorp.suiteapi.type;

public final class TypeRef {
  private final Long id;

  public TypeRef(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
