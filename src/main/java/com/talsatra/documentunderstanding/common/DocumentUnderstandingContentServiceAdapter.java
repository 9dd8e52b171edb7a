/*
 * Wraps the content service for document understanding. It stores JSON as .json documents in the
 * extraction folder, fetches documents and their streams, parses stored interpreted results into
 * OcrResult, deletes documents and checks view permission. The service is taken from the supplier
 * on every call. Lookup failures are translated: InvalidContentException and
 * InvalidVersionException become InvalidTalsatraDocumentException, PrivilegeException becomes
 * PermissionsException, and storage failures become IOException. Reading is layered, with
 * getInterpretedResult using getDocumentInputStream, which uses getDocument.
 */
package com.talsatra.documentunderstanding.common;

import com.talsatra.documentunderstanding.exception.InvalidTalsatraDocumentException;
import com.talsatra.documentunderstanding.exception.InvalidDocumentAttributesException;
import com.talsatra.documentunderstanding.exception.PermissionsException;
import com.talsatra.documentunderstanding.populate.OcrResult;
import com.appiancorp.content.ExtendedContentService;
import com.appiancorp.suiteapi.common.exceptions.TalsatraStorageException;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.content.exceptions.HasChildrenException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.common.base.Charsets;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

/**
 * Internal contract for working with {@link ExtendedContentService} to upload, download and remove documents
 * Primary functionality is to execute on provided ContentService or ExtendedContentService.
 */
public class DocumentUnderstandingContentServiceAdapter {

  public static final String JSON_EXTENSION = "json";

  private final Supplier<ExtendedContentService> contentServiceSupplier;
  private final DocumentExtractionFolder documentExtractionFolder;

  public DocumentUnderstandingContentServiceAdapter(Supplier<ExtendedContentService> contentServiceSupplier,
      DocumentExtractionFolder documentExtractionFolder) {

    this.contentServiceSupplier = contentServiceSupplier;
    this.documentExtractionFolder = documentExtractionFolder;
  }

  public Document storeJsonAsDocument(String documentName, String json)
      throws InvalidContentException, StorageLimitException, PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException {

    // Encoded as UTF-8, the same charset getInterpretedResult decodes with, so stored results
    // round-trip.
    InputStream documentStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));

    return storeJsonAsDocument(documentName, documentStream);
  }

  /**
   * The stream goes straight to upload and is not closed by this method.
   */
  public Document storeJsonAsDocument(String documentName, InputStream documentStream)
      throws InvalidContentException, StorageLimitException, PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException {

    ExtendedContentService extendedContentService = contentServiceSupplier.get();

    // The new Document has a folder, name and extension but no id until the upload returns one.
    Document document = new Document(documentExtractionFolder.getId(), documentName, JSON_EXTENSION);
    Long uploadedDocumentId = extendedContentService.upload(document, documentStream);

    // The returned object is the local Document with its id filled in from upload, not a copy
    // re-read from storage.
    document.setId(uploadedDocumentId);
    return document;
  }

  /**
   * Retrieve the type of the document and return an {@link InputStream} of the document.
   *
   * @param id of talsatra document.
   * @return {@link InputStream} of the document's content
   * @throws InvalidTalsatraDocumentException if id lookup fails.
   * @throws IOException             if there is a storage failure getting the input stream from the {@link Document}
   */
  public InputStream getDocumentInputStream(Long id)
      throws IOException, PermissionsException, InvalidTalsatraDocumentException, InvalidDocumentAttributesException {

    Document document = getDocument(id);
    try {
      // The caller receives an open stream and is responsible for closing it.
      return document.getInputStream();
    } catch (TalsatraStorageException e) {
      throw new IOException(e);
    }
  }

  /**
   * This method uses the reference to the stored interpreted results. It provides access to the resulting object
   *
   * @param interpretedResultsDocId id of the Talsatra document holding the interpreted results as JSON
   * @return the parsed {@link OcrResult}
   * @throws IOException if the document cannot be read
   * @throws InvalidDocumentAttributesException if the document is not of the correct type
   * @throws PermissionsException if the user does not have access to the document
   */
  public OcrResult getInterpretedResult(Long interpretedResultsDocId)
      throws IOException, PermissionsException, InvalidTalsatraDocumentException, InvalidDocumentAttributesException {

    // Closing the reader also closes the document stream. A new Gson instance is created on each
    // call.
    try (Reader reader = new InputStreamReader(getDocumentInputStream(interpretedResultsDocId), Charsets.UTF_8)) {
      return new Gson().fromJson(reader, OcrResult.class);
    }
  }

  /**
   * Retrieve the Talsatra {@link Document} with the passed the provided ID
   *
   * @param id Talsatra document ID.
   * @return {@link Document} for provided ID
   * @throws InvalidDocumentAttributesException If document is not correct type
   * @throws InvalidTalsatraDocumentException    If can't download the document via {@link ContentService#download(Long, int, boolean)}
   * @throws PermissionsException If the user does not have access to the document.
   */
  public Document getDocument(Long id)
      throws InvalidDocumentAttributesException, InvalidTalsatraDocumentException, PermissionsException {
    try {
      ContentService contentService = contentServiceSupplier.get();
      // The current version is downloaded first, then its type is read through a second lookup.
      Document[] documents = contentService.download(id, ContentConstants.VERSION_CURRENT, false);
      Integer type = contentService.getVersion(id, ContentConstants.VERSION_CURRENT).getType();
      // Only a version type of 1 is accepted. Any other value is rejected with just the type
      // number as the message, before the download count is checked.
      if (ContentConstants.TYPE_DOCUMENT != type) {
        throw new InvalidDocumentAttributesException(type.toString());
      }
      // Zero or several downloaded documents are both reported as not found.
      if (documents.length != 1) {
        throw new InvalidTalsatraDocumentException("Document not found");
      }
      return documents[0];
    } catch (InvalidContentException | InvalidVersionException e) {
      throw new InvalidTalsatraDocumentException(e);
    } catch (PrivilegeException e) {
      throw new PermissionsException(e);
    }
  }

  public void removeDocument(Long id) throws InvalidContentException, HasChildrenException, PrivilegeException {
    ExtendedContentService extendedContentService = contentServiceSupplier.get();
    extendedContentService.delete(id, false);
  }

  public void removeDocuments(List<Long> ids) throws InvalidContentException, HasChildrenException, PrivilegeException {
    // All ids are deleted in a single call by turning the list into a Long array. An empty list
    // passes an empty array.
    contentServiceSupplier.get().delete(ids.toArray(new Long[0]), false);
  }

  /**
   * Check if the current user has permissions to view the document.
   *
   * @param docId the Talsatra document id
   * @return true if user has permission, false otherwise.
   * @throws InvalidContentException if the docId is not a valid doc id.
   */
  public boolean hasAccessToDoc(Long docId) throws InvalidContentException {
    // validateJobAccess treats an InvalidContentException from this check as a deleted document.
    ContentService contentService = contentServiceSupplier.get();
    return contentService.canView(docId);
  }
}
