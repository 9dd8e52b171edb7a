package com.talsatra.documentunderstanding.prediction.table;

/**
 * Contains the types and static fields used to form the table learning index mapping.
 */
public final class TablePredictionEsBridge {

  static final String TABLE_ENTRY_TYPE = TablePrediction.class.getSimpleName();

  private TablePredictionEsBridge() {
  }

  public enum Field {
    parentCdtQName,
    parentFieldName,
    childCdtQName,
    tableSignature,
    mappingsJsonBlob, //The mappings of the OCR'ed columns to the child CDT shape
    pageNumber,
    tableIndexInPage, //Table 1 on page n, table 2 on page n, etc.
    counter
  }
}
