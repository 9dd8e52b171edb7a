// Stand-in for the host platform's page of results of a listing or query: the items of one page, in an
// array whose runtime type is the item type (callers cast it, e.g. to Content[]).
package com.appiancorp.suiteapi.common;

public class ResultPage {
  private final Object[] results;

  public ResultPage(Object[] results) {
    this.results = results;
  }

  public Object[] getResults() {
    return results;
  }
}
