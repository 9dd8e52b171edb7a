// Stand-in for the host platform's object selector: which objects of which type a query starts from.
package com.appiancorp.object.selector;

public abstract class Select {
  private final Long type;
  private final Long id;

  protected Select(Long type, Long id) {
    this.type = type;
    this.id = id;
  }

  /** The type id (com.appiancorp.type.TalsatraTypeLong) of the object the selector names. */
  public Long getType() {
    return type;
  }

  public Long getId() {
    return id;
  }
}
