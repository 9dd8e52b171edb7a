// Stand-in for the host platform's search client manager: one shared REST client to the search.url setting.
package com.talsatra.dl.repo.es.client;

import com.talsatra.examplehost.HostSettings;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.RestHighLevelClientBuilder;

public class ClientManager implements ClientProvider, AutoCloseable {
  public static final String SEARCH_URL_SETTING = "search.url";
  private static final String DEFAULT_SEARCH_URL = "http://127.0.0.1:9200";

  private final RestHighLevelClient client;

  public ClientManager() {
    String url = HostSettings.get(SEARCH_URL_SETTING, DEFAULT_SEARCH_URL);
    this.client = new RestHighLevelClientBuilder(RestClient.builder(HttpHost.create(url)).build()).build();
  }

  @Override
  public RestHighLevelClient get() {
    return client;
  }

  @Override
  public void close() throws IOException {
    client.close();
  }
}
