/*
 * Turns a stored KVP service result document into an OcrResult keyed by page number.
 * interpretDocuments opens the first document's content through the content service adapter, and
 * fromJson parses it with Gson into a KvpServiceResponse. A new InterpretMlKvpVisitor is handed to
 * that response, and the pages it collects are numbered from 1.
 */
package com.talsatra.documentunderstanding.client.service.kvp;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingResponseToOcrResult;
import com.talsatra.documentunderstanding.client.service.kvp.interpret.InterpretMlKvpVisitor;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.KvpServiceResponse;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.populate.InterpretedPage;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalsatraMlServiceInterpreter implements DocumentUnderstandingResponseToOcrResult {

  private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
  private static final Logger LOG = LoggerFactory.getLogger(TalsatraMlServiceInterpreter.class);

  public TalsatraMlServiceInterpreter(final DocumentUnderstandingContentServiceAdapter contentServiceAdapter) {
    this.contentServiceAdapter = contentServiceAdapter;
  }

  @Override
  public com.talsatra.documentunderstanding.populate.OcrResult interpretDocuments(final List<Document> rawDocuments) throws DocExtractionException, IOException {

    // Only the first document is read; an empty list makes get(0) throw IndexOutOfBoundsException
    // before any stream is opened.
    Long  rawDocumentId = rawDocuments.get(0).getId();
    KvpServiceResponse kvpServiceResponse;
    // The stream is closed as soon as parsing ends, so the visitor below works only on parsed
    // objects.
    try (InputStream rawResponseStream = contentServiceAdapter.getDocumentInputStream(rawDocumentId)) {
      kvpServiceResponse = fromJson(rawResponseStream, rawDocumentId);
    }
    // A fresh visitor per call matters because its page list only grows, so a reused one would mix
    // in earlier pages.
    InterpretMlKvpVisitor interpretVisitor = new InterpretMlKvpVisitor();
    kvpServiceResponse.accept(interpretVisitor);
    List<InterpretedPage> interpretedPages = interpretVisitor.getInterpretedPages();
    // page numbers are 1-based
    Map<Integer, InterpretedPage> returnMap = IntStream.range(0, interpretedPages.size())
            .boxed()
            .collect(Collectors.toMap(index -> index + 1, interpretedPages::get));
    // Example: pages at list indexes 0, 1, 2 are stored under keys 1, 2, 3; no pages give an empty
    // map.
    return new OcrResult(returnMap);
  }

  @VisibleForTesting
  KvpServiceResponse fromJson(final InputStream inputStream, final long documentId) throws DocExtractionGenericException {
    try {
      final JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
      // LOWER_CASE_WITH_UNDERSCORES maps a JSON key like page_width to a field named pageWidth, so
      // wrapper field names must follow that rule.
      return new GsonBuilder()
              .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
              .create()
              .fromJson(jsonReader, KvpServiceResponse.class);
    } catch (JsonSyntaxException e) {
      // Only malformed JSON is caught; the id and cause are logged here, because the thrown
      // exception carries neither.
      LOG.error("Failed to parse the result doc ({}) downloaded from Talsatra ML KVP Service to a JsonObject", documentId, e);
      throw new DocExtractionGenericException();
    }
  }

}
