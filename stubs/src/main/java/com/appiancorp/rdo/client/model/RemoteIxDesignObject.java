// Stand-in for the host's remote design object in import/export: its JSON contents.
package com.appiancorp.rdo.client.model;

public class RemoteIxDesignObject {
  private String contents;

  public String getContents() {
    return contents;
  }

  public void setContents(String contents) {
    this.contents = contents;
  }
}
