// Stand-in for the host platform's content service: folders and documents with ids, uuids, sizes,
// timestamps and bytes. With the setting host.dataFolder, the items and bytes are kept in its content/
// folder (an index.json and one <id>.bin per document) and outlive a restart; without it, in memory.
package com.appiancorp.content;

import com.appiancorp.suiteapi.common.Constants;
import com.appiancorp.suiteapi.common.ResultPage;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.common.exceptions.StorageLimitException;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentFilter;
import com.appiancorp.suiteapi.content.exceptions.DuplicateUuidException;
import com.appiancorp.suiteapi.content.exceptions.HasChildrenException;
import com.appiancorp.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.KnowledgeFolder;
import com.google.gson.Gson;
import com.talsatra.examplehost.HostSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Unlike the platform's content service, this stub keeps only the current version of each item and
 * checks no access rights. Any existing item can be viewed, listed or downloaded by any caller,
 * and only the root folder is refused for deletion.
 */
public final class LocalContentService implements ExtendedContentService {
  private static final int KNOWN_TYPES = ContentConstants.TYPE_DOCUMENT | ContentConstants.TYPE_FOLDER;
  private static LocalContentService instance;

  /** One stored item; also its form in index.json. */
  private static final class Item {
    long id;
    int type;
    String uuid;
    String name;
    String extension;
    Long parent;
    long size;
    long created;
    long updated;
    int visibility;
  }

  private static final class Index {
    long nextId;
    List<Item> items;
  }

  private final Path folder;
  private final Map<Long, Item> items = new TreeMap<>();
  private final Map<Long, byte[]> bytes = new HashMap<>();
  private long nextId;

  /** The host's one content service, kept where the host.dataFolder setting says when the first caller asks. */
  public static synchronized LocalContentService getInstance() {
    if (instance == null) {
      String dataFolder = HostSettings.get("host.dataFolder", "");
      instance = new LocalContentService(dataFolder.isBlank() ? null : Paths.get(dataFolder.trim(), "content"));
    }
    return instance;
  }

  /** @param folder where to keep the items and bytes, or null to keep them in memory */
  public LocalContentService(Path folder) {
    this.folder = folder;
    if (folder != null && Files.exists(folder.resolve("index.json"))) {
      try {
        Index index = new Gson().fromJson(Files.readString(folder.resolve("index.json")), Index.class);
        index.items.forEach(item -> items.put(item.id, item));
        nextId = index.nextId;
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read the content index in " + folder, e);
      }
    }
    if (!items.containsKey(ContentConstants.KNOWLEDGE_ROOT)) {
      Item root = new Item();
      root.id = ContentConstants.KNOWLEDGE_ROOT;
      root.type = ContentConstants.TYPE_FOLDER;
      root.uuid = "SYSTEM_KNOWLEDGE_ROOT";
      root.name = "Root";
      root.created = root.updated = System.currentTimeMillis();
      root.visibility = ~0;
      items.put(root.id, root);
    }
    nextId = Math.max(nextId, ContentConstants.KNOWLEDGE_ROOT + 1);
  }

  @Override
  public synchronized Long getIdByUuid(String uuid) {
    return items.values().stream().filter(item -> item.uuid.equals(uuid)).map(item -> item.id).findFirst().orElse(null);
  }

  @Override
  public synchronized Long create(Content content, Integer unique) throws InvalidContentException,
      StorageLimitException, InsufficientNameUniquenessException, DuplicateUuidException {
    if (content.getType() != ContentConstants.TYPE_FOLDER) {
      throw new InvalidContentException("Only folders are created here; documents are uploaded with their bytes");
    }
    Item item = newItem(content, unique);
    items.put(item.id, item);
    saveIndex();
    return item.id;
  }

  @Override
  public Long upload(Document document, InputStream content) throws InvalidContentException,
      StorageLimitException, InsufficientNameUniquenessException, DuplicateUuidException {
    Item item;
    synchronized (this) {
      item = newItem(document, ContentConstants.UNIQUE_NONE);
      item.extension = document.getExtension();
    }
    // The bytes are stored before the item is listed, so nobody sees a document without its bytes.
    try {
      if (folder == null) {
        byte[] data = content.readAllBytes();
        item.size = data.length;
        synchronized (this) {
          bytes.put(item.id, data);
        }
      } else {
        Files.createDirectories(folder);
        Path tmp = Files.createTempFile(folder, "upload", ".tmp");
        item.size = Files.copy(content, tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp, bytesFile(item.id), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      throw new StorageLimitException("Cannot store the document " + document.getName(), e);
    }
    if (item.size > Integer.MAX_VALUE) {
      removeBytes(item.id);
      throw new StorageLimitException("The document " + document.getName() + " is larger than 2 GiB");
    }
    synchronized (this) {
      if (!items.containsKey(item.parent)) {
        removeBytes(item.id);
        throw new InvalidContentException("The folder " + item.parent + " was deleted during the upload");
      }
      items.put(item.id, item);
      saveIndex();
    }
    return item.id;
  }

  /**
   * The lock argument is ignored in this stub, so nothing is checked out, whereas the platform's
   * service can lock a document when it is downloaded.
   */
  @Override
  public synchronized Document[] download(Long id, Integer version, boolean lock)
      throws InvalidContentException, InvalidVersionException {
    Item item = get(id);
    checkVersion(item, version);
    if (item.type == ContentConstants.TYPE_DOCUMENT) {
      return new Document[] {toDocument(item)};
    }
    return children(item, ContentConstants.TYPE_DOCUMENT).stream().map(this::toDocument).toArray(Document[]::new);
  }

  @Override
  public synchronized Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
    Item item = get(id);
    checkVersion(item, version);
    return toContent(item);
  }

  /**
   * In this stub, any existing item gives true and an unknown id throws, whereas the platform's
   * service answers from the current user's rights.
   */
  @Override
  public synchronized boolean canView(Long id) throws InvalidContentException {
    get(id);
    return true;
  }

  @Override
  public synchronized int getNumberOfChildren(Long id, int typeMask) throws InvalidContentException, InvalidTypeMaskException {
    return children(getFolder(id), checkTypeMask(typeMask)).size();
  }

  @Override
  public synchronized ResultPage getChildrenPaging(Long id, ContentFilter filter, int inheritance, int startIndex,
      int batchSize, Integer sortColumn, Integer sortOrder) throws InvalidContentException, InvalidTypeMaskException {
    // There are no access rights here, so the inheritance of rights does not change the listing.
    List<Item> children = children(getFolder(id), checkTypeMask(filter.getTypeMask()));
    // Only the created timestamp is accepted as a sort column, with the id as the default order
    // and the tie-breaker. The platform's service also sorts by other columns, which throw in this
    // stub.
    Comparator<Item> order = Comparator.comparingLong(item -> item.id);
    if (ContentConstants.COLUMN_CREATED_TIMESTAMP.equals(sortColumn)) {
      order = Comparator.<Item>comparingLong(item -> item.created).thenComparing(order);
    } else if (sortColumn != null) {
      throw new IllegalArgumentException("Unknown sort column " + sortColumn);
    }
    if (Constants.SORT_ORDER_DESCENDING.equals(sortOrder)) {
      order = order.reversed();
    }
    return new ResultPage(children.stream().sorted(order).skip(Math.max(0, startIndex)).limit(Math.max(0, batchSize))
        .map(this::toContent).toArray(Content[]::new));
  }

  @Override
  public void delete(Long id, boolean forceDelete) throws InvalidContentException, HasChildrenException, PrivilegeException {
    delete(new Long[] {id}, forceDelete);
  }

  @Override
  public synchronized void delete(Long[] ids, boolean forceDelete)
      throws InvalidContentException, HasChildrenException, PrivilegeException {
    // Every id is checked before anything is deleted.
    for (Long id : ids) {
      Item item = get(id);
      if (item.id == ContentConstants.KNOWLEDGE_ROOT) {
        throw new PrivilegeException("The root folder cannot be deleted");
      }
      if (!forceDelete && !children(item, KNOWN_TYPES).isEmpty()) {
        throw new HasChildrenException("The folder " + id + " is not empty");
      }
    }
    for (Long id : ids) {
      if (items.containsKey(id)) {
        deleteTree(items.get(id));
      }
    }
    saveIndex();
  }

  private void deleteTree(Item item) {
    children(item, KNOWN_TYPES).forEach(this::deleteTree);
    items.remove(item.id);
    removeBytes(item.id);
  }

  private Item newItem(Content content, Integer unique)
      throws InvalidContentException, InsufficientNameUniquenessException, DuplicateUuidException {
    if (content.getName() == null || content.getName().isBlank()) {
      throw new InvalidContentException("A content item needs a name");
    }
    Item parent = getFolder(content.getParent());
    if (unique != null && !ContentConstants.UNIQUE_NONE.equals(unique)
        && children(parent, KNOWN_TYPES).stream().anyMatch(item -> item.name.equalsIgnoreCase(content.getName()))) {
      throw new InsufficientNameUniquenessException("The folder " + parent.id + " already has an item named " + content.getName());
    }
    if (content.getUuid() != null && getIdByUuid(content.getUuid()) != null) {
      throw new DuplicateUuidException("An item with the uuid " + content.getUuid() + " already exists");
    }
    Item item = new Item();
    item.id = nextId++;
    item.type = content.getType();
    item.uuid = content.getUuid() != null ? content.getUuid() : UUID.randomUUID().toString();
    item.name = content.getName();
    item.parent = parent.id;
    item.created = item.updated = System.currentTimeMillis();
    item.visibility = content.getVisibility();
    return item;
  }

  private Item get(Long id) throws InvalidContentException {
    Item item = id == null ? null : items.get(id);
    if (item == null) {
      throw new InvalidContentException("There is no content item with the id " + id);
    }
    return item;
  }

  private Item getFolder(Long id) throws InvalidContentException {
    Item item = get(id);
    if (item.type != ContentConstants.TYPE_FOLDER) {
      throw new InvalidContentException("The content item " + id + " is not a folder");
    }
    return item;
  }

  private static int checkTypeMask(int typeMask) throws InvalidTypeMaskException {
    if (typeMask == 0 || (typeMask & ~KNOWN_TYPES) != 0) {
      throw new InvalidTypeMaskException("Unknown content type mask " + typeMask);
    }
    return typeMask;
  }

  /**
   * Only null, the current-version constant or zero is accepted, because this stub keeps no older
   * versions, whereas the platform's service keeps the versions of a document.
   */
  private static void checkVersion(Item item, Integer version) throws InvalidVersionException {
    if (version != null && !ContentConstants.VERSION_CURRENT.equals(version) && version != 0) {
      throw new InvalidVersionException("The content item " + item.id + " has no version " + version);
    }
  }

  private List<Item> children(Item folderItem, int typeMask) {
    return items.values().stream().filter(item -> Objects.equals(item.parent, folderItem.id) && (item.type & typeMask) != 0)
        .collect(Collectors.toList());
  }

  private Content toContent(Item item) {
    Content content;
    if (item.type == ContentConstants.TYPE_DOCUMENT) {
      long id = item.id;
      Document document = new Document(item.parent, item.name, item.extension);
      document.setContentSource(() -> openBytes(id));
      content = document;
    } else {
      content = new KnowledgeFolder();
      content.setName(item.name);
      content.setParent(item.parent);
    }
    content.setId(item.id);
    content.setUuid(item.uuid);
    content.setSize((int) item.size);
    content.setCreatedTimestamp(new Timestamp(item.created));
    content.setUpdatedTimestamp(new Timestamp(item.updated));
    content.setVisibility(item.visibility);
    return content;
  }

  private Document toDocument(Item item) {
    return (Document) toContent(item);
  }

  private InputStream openBytes(long id) throws IOException {
    if (folder != null) {
      return Files.newInputStream(bytesFile(id));
    }
    byte[] data;
    synchronized (this) {
      data = bytes.get(id);
    }
    if (data == null) {
      throw new IOException("The document " + id + " no longer exists");
    }
    return new ByteArrayInputStream(data);
  }

  private Path bytesFile(long id) {
    return folder.resolve(id + ".bin");
  }

  private void removeBytes(long id) {
    if (folder == null) {
      bytes.remove(id);
      return;
    }
    try {
      Files.deleteIfExists(bytesFile(id));
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot delete the bytes of the document " + id, e);
    }
  }

  private void saveIndex() {
    if (folder == null) {
      return;
    }
    Index index = new Index();
    index.nextId = nextId;
    index.items = new ArrayList<>(items.values());
    try {
      Files.createDirectories(folder);
      Path tmp = Files.createTempFile(folder, "index", ".tmp");
      Files.writeString(tmp, new Gson().toJson(index), StandardCharsets.UTF_8);
      Files.move(tmp, folder.resolve("index.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write the content index in " + folder, e);
    }
  }
}
