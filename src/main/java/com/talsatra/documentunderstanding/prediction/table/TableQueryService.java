package com.talsatra.documentunderstanding.prediction.table;

import java.util.List;
import java.util.Map;

/**
 * Service for retrieving data about the table mappings and how they relate to child CDT fields.
 */
public interface TableQueryService {
  String getIndex();

  List<Map<String, String>> queryParentQName(String parentQName);

  List<TablePrediction> queryParentQNameAsTablePrediction(String qName);
}
