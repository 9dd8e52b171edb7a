/*
 * Expression function that runs Tabula table extraction on one page of a PDF, guided by a manually
 * drawn table annotation and parsed OCR results. It returns a dictionary holding the table as JSON
 * together with the page. The OCR JSON is deserialized with Gson and the annotation record is
 * wrapped as a ReconcileAnnotation. Both go to DocumentExtractionTabulaService.extractTable along
 * with the document id and page number. The output key customTableData uses the same name as the
 * keyword of GetCustomTableAnnotation.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.populate.InterpretedTable;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.talsatra.documentunderstanding.tabula.DocumentExtractionTabulaService;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.type.cdt.value.ReconcileAnnotation;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetTabulaReconcileTableAnnotations extends Function {

  public static final String FN_NAME = "getTabulaReconcileTableAnnotations";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient DocumentExtractionTabulaService documentExtractionTabulaService;

  private static final String OCR_RESULT_JSON = "ocrResultJson";
  private static final String DOCUMENT_ID = "documentId";
  private static final String PAGE_NUMBER = "page";
  private static final String MANUAL_TABLE_ANNOTATION = "manualTableAnnotation";
  /**
   * Keyword order matches argument positions: OCR JSON, document id, page, then the manual
   * annotation.
   */
  private static final String[] KEYWORDS = {OCR_RESULT_JSON, DOCUMENT_ID, PAGE_NUMBER, MANUAL_TABLE_ANNOTATION};

  public GetTabulaReconcileTableAnnotations(
      DocumentExtractionTabulaService documentExtractionTabulaService) {
    this.documentExtractionTabulaService = documentExtractionTabulaService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext scriptContext)
      throws ScriptException {
    // Exactly four arguments are required, and each must be non-null, as the checks below enforce.
    check(args, 4, 4);

    if (args[0].isNull()) {
      throw new ScriptException("Missing OcrResult JSON string");
    }
    if (args[1].isNull()) {
      throw new ScriptException("Missing PDF document ID");
    }
    if (args[2].isNull()) {
      throw new ScriptException("Missing page number");
    }
    if (args[3].isNull()) {
      throw new ScriptException("Missing manual table annotation");
    }

    Gson gson = new Gson();

    final String ocrResultJson = Type.STRING.castStorage(args[0], scriptContext);
    final Integer documentId = Type.INTEGER.castStorage(args[1], scriptContext);
    final Integer pageNumber = Type.INTEGER.castStorage(args[2], scriptContext);
    // The fourth argument is cast straight from getValue rather than through Type, so anything
    // other than a Record throws ClassCastException.
    final com.appiancorp.core.data.Record manualTableAnnotationRecord =
        (com.appiancorp.core.data.Record) args[3].getValue();
    // The annotation is rebuilt from the record's own type, so the ReconcileAnnotation sees the
    // same type and fields the caller passed.
    final ReconcileAnnotation manualTableAnnotation = new ReconcileAnnotation(manualTableAnnotationRecord.getType().valueOf(manualTableAnnotationRecord));


    // Gson maps JSON fields onto OcrResult by field name; fields it cannot match are left at their
    // defaults.
    OcrResult ocrResult = gson.fromJson(ocrResultJson, OcrResult.class);
    InterpretedTable interpretedTable;
    try {
      interpretedTable = documentExtractionTabulaService
          .extractTable(documentId, pageNumber, manualTableAnnotation, ocrResult);
    } catch (DocExtractionGenericException e) {
      // Only the message is carried over; the DocExtractionGenericException is not attached as the
      // cause.
      throw new ScriptException("Error extracting Tabula table");
    }

    // This stays null when extraction returns no table or a table with zero rows, so
    // customTableData becomes a null text value rather than JSON for an empty table.
    String customTableDataJson = null;
    if (interpretedTable != null && interpretedTable.getRows().size() > 0 ) {
      customTableDataJson = gson.toJson(interpretedTable);
    }

    Map<String, Value> annotationMap = new HashMap<>();
    annotationMap.put("customTableData", Type.STRING.valueOf(customTableDataJson));
    annotationMap.put("page", Type.INTEGER.valueOf(pageNumber));

    // The result is an immutable dictionary with exactly two keys, customTableData and page, and
    // page echoes the input page number.
    return Type.MAP.valueOf(ImmutableDictionary.of(annotationMap));
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }
}
