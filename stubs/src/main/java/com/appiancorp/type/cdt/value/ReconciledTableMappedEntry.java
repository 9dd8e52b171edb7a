// Stand-in for the host platform's reconciled table record: a table's header and its columns' fields.
package com.appiancorp.type.cdt.value;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.type.cdt.value.bridge.FieldAddressableValue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReconciledTableMappedEntry {
  private final Record record;

  public ReconciledTableMappedEntry(Value<?> value) {
    this.record = (Record) value.getValue();
  }

  public String getParentCdtQName() {
    return (String) record.getValue("parentCdtQName").getValue();
  }

  public String getParentCdtFieldName() {
    return (String) record.getValue("parentCdtFieldName").getValue();
  }

  public List<String> getTableSignature() {
    String[] signature = (String[]) record.getValue("tableSignature").getValue();
    return signature == null ? null : Arrays.asList(signature);
  }

  public Integer getPageNumber() {
    return (Integer) record.getValue("pageNumber").getValue();
  }

  public Integer getTableIndex() {
    return (Integer) record.getValue("tableIndex").getValue();
  }

  public String getChildCdtQName() {
    return (String) record.getValue("childCdtQName").getValue();
  }

  public Object getColumnNameToFieldMappings() {
    ImmutableDictionary mappings = (ImmutableDictionary) record.getValue("columnNameToFieldMappings").getValue();
    Map<String, Object> fields = new LinkedHashMap<>();
    if (mappings != null) {
      mappings.forEach(fields::put);
    }
    return (FieldAddressableValue) fields::entrySet;
  }
}
