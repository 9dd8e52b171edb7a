// Stand-in for the host platform's record of which versions of a data migration have run.
package com.appiancorp.common.initialize;

import com.appiancorp.suiteapi.common.exceptions.TalsatraException;

public interface MigrationFlagData<T> {
  boolean hasMigrationOccurred(int version);

  void setMigrationOccurred(int version) throws TalsatraException;
}
