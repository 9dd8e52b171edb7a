// Stand-in for the host platform's reconciled key-value or snippet entry record of the reconcile screen.
package com.appiancorp.type.cdt.value;

import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

public class ReconciledPositionalEntry {
  private final Record record;

  public ReconciledPositionalEntry(Value<?> value) {
    this.record = (Record) value.getValue();
  }

  public String getCdtQName() {
    return (String) record.getValue("cdtQName").getValue();
  }

  public String getCdtFieldName() {
    return (String) record.getValue("cdtFieldName").getValue();
  }

  public String getReconciledKey() {
    return (String) record.getValue("reconciledKey").getValue();
  }

  public String getMappingType() {
    return (String) record.getValue("mappingType").getValue();
  }

  public String getKeyType() {
    return (String) record.getValue("keyType").getValue();
  }

  public Integer getKeyPage() {
    return (Integer) record.getValue("keyPage").getValue();
  }

  public List<ReconcileAnnotation> getAnnotationData() {
    Record[] annotations = (Record[]) record.getValue("annotationData").getValue();
    if (annotations == null) {
      return null;
    }
    List<ReconcileAnnotation> list = new ArrayList<>();
    for (Record annotation : annotations) {
      list.add(new ReconcileAnnotation(new Value<>(Type.getType(annotation.getType().getTypeId()), annotation)));
    }
    return list;
  }
}
