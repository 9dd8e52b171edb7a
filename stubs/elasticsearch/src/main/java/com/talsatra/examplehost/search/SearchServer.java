// Starts the Elasticsearch server that the program uses: one real node on 127.0.0.1, its data in the
// folder given as the first argument (default target/es), its HTTP port the second (default 9200).
package com.talsatra.examplehost.search;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

public final class SearchServer {
  private SearchServer() {
  }

  public static void main(String[] args) throws Exception {
    String basePath = args.length > 0 ? args[0] : "target/es";
    int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9200;
    // The 7.17 client refuses a server that does not say it is the default distribution.
    System.setProperty("es.distribution.flavor", "default");
    ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
    runner.onBuild((index, settings) -> {
      settings.remove("cluster.initial_master_nodes");
      settings.remove("discovery.seed_hosts");
      settings.put("discovery.type", "single-node");
      settings.put("network.host", "127.0.0.1");
      settings.put("http.port", String.valueOf(httpPort));
      settings.put("transport.port", String.valueOf(httpPort + 100));
    }).build(newConfigs().numOfNode(1).basePath(basePath).clusterName("document-extraction"));
    runner.ensureGreen();
    System.out.println("search server ready on http://127.0.0.1:" + httpPort);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        runner.close();
      } catch (Exception e) {
        // closing on exit
      }
    }));
    Thread.currentThread().join();
  }
}
