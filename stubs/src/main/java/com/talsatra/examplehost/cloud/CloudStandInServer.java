// The stand-in server of the outside services that can't be had here: the ML extraction service,
// and the proxy through which the code reaches the cloud Document AI, Cloud Storage and OAuth APIs.
// Usage: CloudStandInServer [SETTINGS_FILE]; it reads its ports and files from the same settings file
// as the example host.
package com.talsatra.examplehost.cloud;

import com.talsatra.examplehost.HostSettings;

import java.nio.file.Paths;

public final class CloudStandInServer {
  private CloudStandInServer() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length > 0) {
      HostSettings.load(Paths.get(args[0]));
    }
    start();
    System.out.println("cloud stand-in server ready");
    Thread.currentThread().join();
  }

  /** Starts every stand-in service of this server. */
  public static void start() throws Exception {
    // Each service adds its start here.
    MlServiceStandIn.start();
    GoogleCloudStandIn.start();
  }
}
