/*
 * Finds the single system folder that holds document extraction output by its fixed UUID, and
 * creates it under the knowledge root when asked for an id it cannot find. A ContentService is
 * fetched from the supplier on every call instead of being kept. getId may create the folder,
 * while getIdIfExists only looks it up, which lets the cleanup task avoid creating a folder just
 * to clean it.
 */
package com.talsatra.documentunderstanding.common;

import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.Folder;
import com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.KnowledgeFolder;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public final class DocumentExtractionFolderImpl implements DocumentExtractionFolder {
    private static final String SYSTEM_DOCUMENT_EXTRACTION_FOLDER_NAME = "SYSTEM_DOCUMENT_EXTRACTION_FOLDER";
    private static final Logger LOG = Logger.getLogger(DocumentExtractionFolderImpl.class);

    private final Supplier<ContentService> contentServiceSupplier;

    public DocumentExtractionFolderImpl(Supplier<ContentService> contentServiceSupplier) {
        this.contentServiceSupplier = contentServiceSupplier;
    }

    private static final String UUID_SYSTEM_FOLDER_DOCUMENT_EXTRACTION = "SYSTEM_FOLDER_DOCUMENT_EXTRACTION";

    /**
     * Document Extraction scratch content folder. Folder is lazily created if it does not exist.
     *
     * @return The doc extract scratch folder ID
     */
    @Override
    public Long getId() {
        ContentService contentService = contentServiceSupplier.get();
        // The lookup goes by UUID, not by name, so renaming the folder does not break it.
        Long existingFolderId = contentService.getIdByUuid(UUID_SYSTEM_FOLDER_DOCUMENT_EXTRACTION);
        if (existingFolderId == null) {
            // Two callers that both miss the lookup will both try to create the folder; the second
            // create then fails on the UUID and reads back the id of the folder the first one made.
            return createFolder(contentService);
        }
        return existingFolderId;
    }

    @Override
    public Optional<Long> getIdIfExists() {
        ContentService contentService = contentServiceSupplier.get();
        Long existingFolderId = contentService.getIdByUuid(UUID_SYSTEM_FOLDER_DOCUMENT_EXTRACTION);
        if (existingFolderId != null) {
            return Optional.of(existingFolderId);
        }
        return Optional.empty();
    }

    private Long createFolder(final ContentService contentService) {
        Folder docExtractFolder = new KnowledgeFolder();
        docExtractFolder.setName(SYSTEM_DOCUMENT_EXTRACTION_FOLDER_NAME);

        docExtractFolder.setParent(ContentConstants.KNOWLEDGE_ROOT);
        // The UUID set here is the one both lookups use, so the two constants must stay paired.
        docExtractFolder.setUuid(UUID_SYSTEM_FOLDER_DOCUMENT_EXTRACTION);
        docExtractFolder.removeVisibility(35);
        try {
            return contentService.create((Content) docExtractFolder, ContentConstants.UNIQUE_NONE);
        } catch (DuplicateUuidException e) {
            return contentService.getIdByUuid(UUID_SYSTEM_FOLDER_DOCUMENT_EXTRACTION);
        } catch (InvalidContentException | StorageLimitException | PrivilegeException | InsufficientNameUniquenessException e) {
            LOG.error("Unable to create document extraction folder", e);
            // Other checked creation failures are logged and rethrown unchecked, so getId either
            // returns an id or throws.
            throw new IllegalStateException("Unable to create document extraction folder", e);
        }
    }
}
