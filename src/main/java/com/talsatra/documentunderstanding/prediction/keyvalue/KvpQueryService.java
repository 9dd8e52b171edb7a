package com.talsatra.documentunderstanding.prediction.keyvalue;

import com.talsatra.documentunderstanding.prediction.QueryService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface KvpQueryService extends QueryService<ReconciledEntry> {
  @Override
  String getIndex();

  /**
   * Queries the {@link ReconciledEntry} data for the given QName.
   *
   * @param qName Qualified name of the CustomDataType
   * @param keysToMatch Raw text strings used for matching
   *
   * @return List of query results.
   */
  List<Map<String, String>> queryQName(String qName, Collection<String> keysToMatch);
}
