// Stand-in for the host platform's search index setting names.
package com.talsatra.dl.repo.es;

public final class EsSettings {
  public static final String INDEX_NUMBER_OF_SHARDS = "index.number_of_shards";
  public static final String INDEX_NUMBER_OF_REPLICAS = "index.number_of_replicas";
  public static final String INDEX_REFRESH_INTERVAL = "index.refresh_interval";

  private EsSettings() {
  }
}
