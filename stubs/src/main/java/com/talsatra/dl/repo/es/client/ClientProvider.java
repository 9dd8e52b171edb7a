// Stand-in for the host platform's search client provider.
package com.talsatra.dl.repo.es.client;

import org.elasticsearch.client.RestHighLevelClient;

public interface ClientProvider {
  RestHighLevelClient get();
}
