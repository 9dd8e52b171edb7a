// Stand-in for the host platform's selector of one object by its type and id.
package com.appiancorp.object.selector;

public final class SelectId extends Select {
  private SelectId(Long type, Long id) {
    super(type, id);
  }

  public static SelectId buildIdReference(Long type, Long id) {
    return new SelectId(type, id);
  }
}
