// Stand-in for the host platform's search index helpers; I/O failures are rethrown unchecked.
package com.talsatra.dl.repo.es;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;

public final class IndexManager {
  private IndexManager() {
  }

  public static void deleteIfExists(RestHighLevelClient client, String index) {
    try {
      if (client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT)) {
        client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot delete the index " + index, e);
    }
  }

  public static void updateSettings(RestHighLevelClient client, String index, Settings settings) {
    try {
      client.indices().putSettings(new UpdateSettingsRequest(index).settings(settings), RequestOptions.DEFAULT);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot update the settings of the index " + index, e);
    }
  }
}
