package com.talsatra.documentunderstanding.prediction.table;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A prediction of table mappings
 */
public final class TablePrediction {

  //What parent CDT does this table mapping correspond to?
  private final String parentCdtQName;

  //What field on the parent CDT does this prediction correspond to?
  private final String parentCdtFieldName;

  //What child CDT are we trying to get?
  private final String childCdtQName;

  //The exact column names of this table, in order
  private final List<String> tableSignature;

  //The mapping of ocr'd column names to the CDT fields of the child CDT
  private final Map<String, String> columnNameToFieldMappings;

  //The page number where this table is found
  private final Integer pageNumber;

  //The Nth table on the page
  private final Integer tableIndexInPage;

  public TablePrediction(
      String parentCdtQName,
      String parentCdtFieldName,
      String childCdtQName,
      List<String> tableSignature,
      Map<String, String> columnNameToFieldMappings,
      Integer pageNumber,
      Integer tableIndexInPage) {
    this.parentCdtQName = parentCdtQName;
    this.parentCdtFieldName = parentCdtFieldName;
    this.childCdtQName = childCdtQName;
    this.tableSignature = tableSignature != null ? ImmutableList.copyOf(tableSignature) : null;
    this.columnNameToFieldMappings = columnNameToFieldMappings != null ? ImmutableMap.copyOf(columnNameToFieldMappings) : null;
    this.pageNumber = pageNumber;
    this.tableIndexInPage = tableIndexInPage;
  }

  public String getParentCdtQName() {
    return parentCdtQName;
  }

  public String getParentCdtFieldName() {
    return parentCdtFieldName;
  }

  public String getChildCdtQName() {
    return childCdtQName;
  }

  public List<String> getTableSignature() {
    return tableSignature;
  }

  public Map<String, String> getColumnNameToFieldMappings() {
    return columnNameToFieldMappings;
  }

  public Integer getPageNumber() {
    return pageNumber;
  }

  public Integer getTableIndexInPage() {
    return tableIndexInPage;
  }

  public String getId() {
    return Integer.toString(hashCode());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TablePrediction that = (TablePrediction) o;
    return Objects.equals(parentCdtQName, that.parentCdtQName) &&
        Objects.equals(parentCdtFieldName, that.parentCdtFieldName) &&
        Objects.equals(childCdtQName, that.childCdtQName) &&
        Objects.equals(tableSignature, that.tableSignature) &&
        Objects.equals(columnNameToFieldMappings, that.columnNameToFieldMappings) &&
        Objects.equals(pageNumber, that.pageNumber);
  }

  @Override
  public int hashCode() {
    List<String> sortedTableSignature = tableSignature == null ? null : tableSignature.stream()
        .sorted(Comparator.comparing(Object::toString))
        .collect(Collectors.toList());
    return Objects.hash(parentCdtQName, parentCdtFieldName, childCdtQName, sortedTableSignature, columnNameToFieldMappings, pageNumber);
  }
}
