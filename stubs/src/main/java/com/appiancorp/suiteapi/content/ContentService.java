// Stand-in for the host platform's content service of its public API: folders and documents by id.
package com.appiancorp.suiteapi.content;

import com.appiancorp.suiteapi.common.ResultPage;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.content.exceptions.HasChildrenException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.appiancorp.suiteapi.knowledge.Document;

public interface ContentService {
  /** The id of the item with this uuid, or null when there is none. */
  Long getIdByUuid(String uuid);

  /** Creates a folder in its parent folder and returns its id. */
  Long create(Content content, Integer unique) throws InvalidContentException, StorageLimitException,
      PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException;

  /** A document's given version, or the documents directly in a folder. */
  Document[] download(Long id, Integer version, boolean lock)
      throws InvalidContentException, InvalidVersionException, PrivilegeException;

  Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException;

  boolean canView(Long id) throws InvalidContentException;

  int getNumberOfChildren(Long id, int typeMask) throws InvalidContentException, InvalidTypeMaskException;

  /** One page of a folder's direct children of the filter's types, sorted by a column (ContentConstants.COLUMN_*, null for id). */
  ResultPage getChildrenPaging(Long id, ContentFilter filter, int inheritance, int startIndex, int batchSize,
      Integer sortColumn, Integer sortOrder) throws InvalidContentException, InvalidTypeMaskException;

  /** Deletes items; a folder that has children only when forceDelete is true, and then with its children. */
  void delete(Long[] ids, boolean forceDelete) throws InvalidContentException, HasChildrenException, PrivilegeException;
}
