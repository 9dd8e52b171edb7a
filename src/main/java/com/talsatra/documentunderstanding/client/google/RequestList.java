/*
 * Builds the whole request body once, in the constructor. Gson serializes the private fields by
 * name, so names such as inputConfig, gcsSource, pagesPerShard and formExtractionParams are the
 * JSON keys and cannot be renamed without changing the request.
 */
package com.talsatra.documentunderstanding.client.google;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the v1beta2 documents:batchProcess request body: one request per input document,
 * pairing the i-th source URI with the i-th destination URI, with form and table extraction on.
 */
public class RequestList {
  /**
   * Sent unchanged as pagesPerShard in the output config of every request.
   */
  private static final int PAGES_PER_SHARD = 20;

  private final List<Request> requests;

  public RequestList(String mimeType, List<String> srcUris, List<String> destUris) {
    // Runs before any request is built, so a mismatch leaves nothing half-filled; for example,
    // three sources and two destinations throw here.
    if (srcUris.size() != destUris.size()) {
      throw new IllegalArgumentException("Each source URI needs one destination URI");
    }
    this.requests = new ArrayList<>(srcUris.size());
    // Requests keep the order of srcUris, and every request gets the same mimeType.
    for (int i = 0; i < srcUris.size(); i++) {
      this.requests.add(new Request(mimeType, srcUris.get(i), destUris.get(i)));
    }
  }

  private static class Request {
    private final InputConfig inputConfig;
    private final OutputConfig outputConfig;
    /**
     * Both extraction options serialize as {"enabled": true}, because Enabled has only that one
     * constant field.
     */
    private final Enabled formExtractionParams = new Enabled();
    private final Enabled tableExtractionParams = new Enabled();

    Request(String mimeType, String srcUri, String destUri) {
      this.inputConfig = new InputConfig(new GcsUri(srcUri), mimeType);
      this.outputConfig = new OutputConfig(new GcsUri(destUri), PAGES_PER_SHARD);
    }
  }

  private static class InputConfig {
    private final GcsUri gcsSource;
    private final String mimeType;

    InputConfig(GcsUri gcsSource, String mimeType) {
      this.gcsSource = gcsSource;
      this.mimeType = mimeType;
    }
  }

  private static class OutputConfig {
    private final GcsUri gcsDestination;
    private final int pagesPerShard;

    OutputConfig(GcsUri gcsDestination, int pagesPerShard) {
      this.gcsDestination = gcsDestination;
      this.pagesPerShard = pagesPerShard;
    }
  }

  private static class GcsUri {
    private final String uri;

    GcsUri(String uri) {
      this.uri = uri;
    }
  }

  private static class Enabled {
    private final boolean enabled = true;
  }
}
