// Stand-in for the host platform's DAO provider: hands out the in-memory document extraction DAOs.
package com.appiancorp.common.config;

import com.appiancorp.documentunderstanding.persistence.DocExtractJobDao;
import com.appiancorp.documentunderstanding.persistence.GoogleBatchDao;
import com.appiancorp.documentunderstanding.persistence.GoogleInputDocumentDao;

import java.util.Map;

public class TalsatraPersistenceDaoProvider {
  private final Map<Class<?>, Object> daos;

  public TalsatraPersistenceDaoProvider() {
    DocExtractJobDao jobDao = new DocExtractJobDao();
    GoogleBatchDao batchDao = new GoogleBatchDao();
    this.daos = Map.of(DocExtractJobDao.class, jobDao, GoogleBatchDao.class, batchDao,
        GoogleInputDocumentDao.class, new GoogleInputDocumentDao(jobDao, batchDao));
  }

  public <T> T getDao(Class<T> daoType) {
    Object dao = daos.get(daoType);
    if (dao == null) {
      throw new IllegalArgumentException("No DAO of type " + daoType.getName());
    }
    return daoType.cast(dao);
  }
}
