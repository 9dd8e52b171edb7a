// Stand-in for the host platform's object query service, over the content service: it selects folders
// and documents and returns their properties (ObjectPropertyName) as dictionary rows. A folder's size is
// the total size of the documents under it.
package com.appiancorp.object;

import com.appiancorp.common.query.Criteria;
import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.expr.server.fn.object.ObjectPropertyName;
import com.appiancorp.object.selector.Select;
import com.appiancorp.object.selector.SelectContents;
import com.appiancorp.suiteapi.common.Constants;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentFilter;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class TalsatraObjectService {
  private static final ContentFilter ALL = new ContentFilter(ContentConstants.TYPE_DOCUMENT | ContentConstants.TYPE_FOLDER);

  private final Supplier<ContentService> contentServiceSupplier;

  public TalsatraObjectService(Supplier<ContentService> contentServiceSupplier) {
    this.contentServiceSupplier = contentServiceSupplier;
  }

  public TalsatraObjectSelection select(Select select) {
    return new TalsatraObjectSelection(this, null, select);
  }

  /** The selected objects that meet the criteria. */
  public TalsatraObjectSelection select(Criteria criteria, Select select) {
    return new TalsatraObjectSelection(this, criteria, select);
  }

  /** Every property of each selected object, in id order; an id that names nothing selects nothing. */
  List<Map<ObjectPropertyName, Value<?>>> rows(Select select) {
    ContentService contentService = contentServiceSupplier.get();
    try {
      Content selected = contentService.getVersion(select.getId(), ContentConstants.VERSION_CURRENT);
      if (!select.getType().equals(typeId(selected))) {
        return Collections.emptyList();
      }
      List<Content> objects = select instanceof SelectContents ? children(contentService, selected) : List.of(selected);
      return objects.stream().map(content -> row(contentService, content)).collect(Collectors.toList());
    } catch (InvalidContentException e) {
      return Collections.emptyList();
    } catch (InvalidVersionException | InvalidTypeMaskException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<ObjectPropertyName, Value<?>> row(ContentService contentService, Content content) {
    Map<ObjectPropertyName, Value<?>> row = new EnumMap<>(ObjectPropertyName.class);
    row.put(ObjectPropertyName.ID, Type.INTEGER.valueOf(content.getId().intValue()));
    row.put(ObjectPropertyName.SIZE_AS_FLOAT, Type.DOUBLE.valueOf((double) size(contentService, content)));
    row.put(ObjectPropertyName.CREATED_AT,
        Type.TIMESTAMP_WITH_TZ.valueOf(new TimestampWithTimezone(content.getCreatedTimestamp().getTime())));
    row.put(ObjectPropertyName.TYPE_ID, Type.INTEGER.valueOf(typeId(content).intValue()));
    return row;
  }

  private static long size(ContentService contentService, Content content) {
    if (content.getType() == ContentConstants.TYPE_DOCUMENT) {
      return content.getSize();
    }
    try {
      return children(contentService, content).stream().mapToLong(child -> size(contentService, child)).sum();
    } catch (InvalidContentException | InvalidTypeMaskException e) {
      // The folder went away while it was measured.
      return 0;
    }
  }

  private static List<Content> children(ContentService contentService, Content folder)
      throws InvalidContentException, InvalidTypeMaskException {
    if (folder.getType() != ContentConstants.TYPE_FOLDER) {
      return Collections.emptyList();
    }
    Content[] children = (Content[]) contentService.getChildrenPaging(folder.getId(), ALL, 0, 0, Integer.MAX_VALUE,
        null, Constants.SORT_ORDER_ASCENDING).getResults();
    return Arrays.asList(children);
  }

  private static Long typeId(Content content) {
    return content.getType() == ContentConstants.TYPE_DOCUMENT ? TalsatraTypeLong.DOCUMENT : TalsatraTypeLong.FOLDER;
  }
}
