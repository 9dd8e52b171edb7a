/*
 * Generic lookup of T entries by CDT QName and field name, against a named index.
 */
package com.talsatra.documentunderstanding.prediction;

import java.util.List;

public interface QueryService<T> {
  String getIndex();

  List<T> queryByCdtFieldName(String cdtQName, String fieldName);
}
