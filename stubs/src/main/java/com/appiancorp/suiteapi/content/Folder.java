// Stand-in for the host platform's content folder.
package com.appiancorp.suiteapi.content;

public class Folder extends Content {
  public Folder() {
    super(ContentConstants.TYPE_FOLDER);
  }
}
