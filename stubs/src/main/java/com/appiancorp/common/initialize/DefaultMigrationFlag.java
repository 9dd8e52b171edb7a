// Stand-in for the host platform's migration flag kept in the content service: each version that has
// run is a hidden folder under the root whose uuid names the migration and the version, so the flag
// lasts as long as the content does.
package com.appiancorp.common.initialize;

import com.appiancorp.suiteapi.common.exceptions.TalsatraException;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.Folder;
import com.appiancorp.suiteapi.knowledge.KnowledgeFolder;

public class DefaultMigrationFlag implements MigrationFlagData<Integer> {
  private final ContentService contentService;
  private final String name;

  public DefaultMigrationFlag(ContentService contentService, String name) {
    this.contentService = contentService;
    this.name = name;
  }

  @Override
  public boolean hasMigrationOccurred(int version) {
    return contentService.getIdByUuid(uuid(version)) != null;
  }

  @Override
  public void setMigrationOccurred(int version) throws TalsatraException {
    if (hasMigrationOccurred(version)) {
      return;
    }
    Folder flag = new KnowledgeFolder();
    flag.setName("Migration " + name + " " + version);
    flag.setParent(ContentConstants.KNOWLEDGE_ROOT);
    flag.setUuid(uuid(version));
    flag.removeVisibility(~0);
    contentService.create(flag, ContentConstants.UNIQUE_NONE);
  }

  private String uuid(int version) {
    return "SYSTEM_MIGRATION_FLAG_" + name + "_" + version;
  }
}
