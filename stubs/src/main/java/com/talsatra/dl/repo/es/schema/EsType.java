// Stand-in for the host platform's search field types.
package com.talsatra.dl.repo.es.schema;

import java.util.Locale;

public enum EsType {
  KEYWORD, DATE, LONG, TEXT;

  public String getName() {
    return name().toLowerCase(Locale.ROOT);
  }
}
