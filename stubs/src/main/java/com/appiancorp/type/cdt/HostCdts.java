// Stand-in for the host platform's own record types (CDTs) that reconcile screens and admin settings
// send: registered in the expression type system when first used.
package com.appiancorp.type.cdt;

import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class HostCdts {
  public static final String NS = "urn:host:types";
  public static final Type<Record> RECONCILE_COORDINATES = record(901L, "ReconcileCoordinates");
  public static final Type<Record> RECONCILE_ANNOTATION = record(902L, "ReconcileAnnotation");
  public static final Type<Record> RECONCILED_POSITIONAL_ENTRY = record(903L, "ReconciledPositionalEntry");
  public static final Type<Record> RECONCILED_TABLE_MAPPED_ENTRY = record(904L, "ReconciledTableMappedEntry");
  public static final Type<Record> RECONCILE_TABLE_CELL = record(905L, "ReconcileTableCell");
  public static final Type<Record> RECONCILE_TABLE_ROW = record(906L, "ReconcileTableRow");
  public static final Type<Record> RECONCILE_TABLE_ANNOTATION = record(907L, "ReconcileTableAnnotation");
  public static final Type<Record> CONFIGURATION_PROPERTY = record(908L, "ConfigurationProperty");

  static {
    RECONCILE_COORDINATES.addField("xValue", Type.DOUBLE);
    RECONCILE_COORDINATES.addField("yValue", Type.DOUBLE);
    RECONCILE_ANNOTATION.addField("topLeft", RECONCILE_COORDINATES);
    RECONCILE_ANNOTATION.addField("bottomRight", RECONCILE_COORDINATES);
    RECONCILED_POSITIONAL_ENTRY.addField("cdtQName", Type.STRING);
    RECONCILED_POSITIONAL_ENTRY.addField("cdtFieldName", Type.STRING);
    RECONCILED_POSITIONAL_ENTRY.addField("reconciledKey", Type.STRING);
    RECONCILED_POSITIONAL_ENTRY.addField("mappingType", Type.STRING);
    RECONCILED_POSITIONAL_ENTRY.addField("keyType", Type.STRING);
    RECONCILED_POSITIONAL_ENTRY.addField("keyPage", Type.INTEGER);
    RECONCILED_POSITIONAL_ENTRY.addField("annotationData", RECONCILE_ANNOTATION.listOf());
    RECONCILED_TABLE_MAPPED_ENTRY.addField("parentCdtQName", Type.STRING);
    RECONCILED_TABLE_MAPPED_ENTRY.addField("parentCdtFieldName", Type.STRING);
    RECONCILED_TABLE_MAPPED_ENTRY.addField("tableSignature", Type.LIST_OF_STRING);
    RECONCILED_TABLE_MAPPED_ENTRY.addField("pageNumber", Type.INTEGER);
    RECONCILED_TABLE_MAPPED_ENTRY.addField("tableIndex", Type.INTEGER);
    RECONCILED_TABLE_MAPPED_ENTRY.addField("childCdtQName", Type.STRING);
    RECONCILED_TABLE_MAPPED_ENTRY.addField("columnNameToFieldMappings", Type.MAP);
    RECONCILE_TABLE_CELL.addField("value", Type.STRING);
    RECONCILE_TABLE_ROW.addField("cells", RECONCILE_TABLE_CELL.listOf());
    RECONCILE_TABLE_ANNOTATION.addField("rows", RECONCILE_TABLE_ROW.listOf());
    CONFIGURATION_PROPERTY.addField("key", Type.STRING);
    CONFIGURATION_PROPERTY.addField("value", Type.VARIANT);
  }

  private HostCdts() {
  }

  private static Type<Record> record(Long id, String name) {
    return Type.registerRecordType(id, new QName(NS, name));
  }

  /** Makes sure the types above are registered. */
  public static void register() {
    // loading this class registers them
  }
}
