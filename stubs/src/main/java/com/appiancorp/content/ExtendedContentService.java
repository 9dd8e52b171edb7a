// Stand-in for the host platform's internal content service: the public one plus uploading a document's
// bytes and deleting one item.
package com.appiancorp.content;

import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.content.exceptions.HasChildrenException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.InputStream;

public interface ExtendedContentService extends ContentService {
  /** Stores a new document (folder, name and extension from the given one) with the stream's bytes; returns its id. */
  Long upload(Document document, InputStream content) throws InvalidContentException, StorageLimitException,
      PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException;

  void delete(Long id, boolean forceDelete) throws InvalidContentException, HasChildrenException, PrivilegeException;
}
