// Stand-in for the host platform's selector of the direct contents of a container object (a folder).
package com.appiancorp.object.selector;

public final class SelectContents extends Select {
  public SelectContents(Long type, Long id) {
    super(type, id);
  }
}
