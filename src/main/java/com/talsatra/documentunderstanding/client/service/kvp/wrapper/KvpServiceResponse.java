package com.talsatra.documentunderstanding.client.service.kvp.wrapper;

import com.talsatra.documentunderstanding.client.service.kvp.interpret.MlKvpVisitor;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

// Top level of the ML service's extraction reply: one entry per page, in page order.
public class KvpServiceResponse {
  private final List<Page> pages;

  @VisibleForTesting
  public KvpServiceResponse(List<Page> pages) {
    this.pages = pages;
  }

  public List<Page> getPages() {
    return pages;
  }

  public void accept(MlKvpVisitor v) {
    if (pages != null) {
      for (Page page : pages) {
        page.accept(v);
      }
    }
  }
}
