// Stand-in for the host platform's document: a content item in a folder with a name, an extension and
// bytes, which the content service that hands it out lets it read.
package com.appiancorp.suiteapi.knowledge;

import com.appiancorp.suiteapi.common.Identity;
import com.appiancorp.suiteapi.common.exceptions.TalsatraStorageException;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;

import java.io.IOException;
import java.io.InputStream;

public class Document extends Content implements Identity {
  /** Opens the stored bytes of a document. */
  public interface ContentSource {
    InputStream open() throws IOException;
  }

  private final String extension;
  private ContentSource contentSource;

  public Document(Long folder, String name, String extension) {
    super(ContentConstants.TYPE_DOCUMENT);
    setParent(folder);
    setName(name);
    this.extension = extension;
  }

  public String getExtension() {
    return extension;
  }

  /** The size in kilobytes, rounded up. */
  public Integer getSizeInKB() {
    Integer size = getSize();
    return size == null ? null : (int) ((size + 1023L) / 1024);
  }

  public void setContentSource(ContentSource contentSource) {
    this.contentSource = contentSource;
  }

  public InputStream getInputStream() throws TalsatraStorageException {
    if (contentSource == null) {
      throw new TalsatraStorageException("The document " + getId() + " has no stored content");
    }
    try {
      return contentSource.open();
    } catch (IOException e) {
      throw new TalsatraStorageException("Cannot read the document " + getId(), e);
    }
  }
}
