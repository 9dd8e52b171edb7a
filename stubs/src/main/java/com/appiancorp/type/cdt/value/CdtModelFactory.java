// Stand-in for the host platform's factory of Java models of its record types.
package com.appiancorp.type.cdt.value;

import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.type.cdt.HostCdts;

public final class CdtModelFactory {
  private CdtModelFactory() {
  }

  public static Object create(Value<Record> value) {
    Record record = value.getValue();
    if (HostCdts.CONFIGURATION_PROPERTY.equals(record.getType())) {
      return new ConfigurationProperty(record);
    }
    if (HostCdts.RECONCILED_POSITIONAL_ENTRY.equals(record.getType())) {
      return new ReconciledPositionalEntry(value);
    }
    if (HostCdts.RECONCILED_TABLE_MAPPED_ENTRY.equals(record.getType())) {
      return new ReconciledTableMappedEntry(value);
    }
    throw new IllegalArgumentException("No model for " + record.getType());
  }
}
