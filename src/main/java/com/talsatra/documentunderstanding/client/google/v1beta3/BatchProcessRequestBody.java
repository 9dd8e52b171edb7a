/*
 * Builds a batch process request payload from one MIME type, a list of input URIs and one output
 * URI. The constructor creates one input config per URI, each carrying the same MIME type, and a
 * single output config for the destination. The nested configs are filled once at construction and
 * read back through getters.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps input uri and output bucket to a batch process request body payload
 */
public class BatchProcessRequestBody {

  List<BatchInputConfig> inputConfigs;

  BatchOutputConfig outputConfig;

  public BatchProcessRequestBody(String mimeType, List<String> inputUris, String outputUri) {
    this.outputConfig = new BatchOutputConfig(outputUri);
    // The list is presized to the URI count and keeps the caller's URI order. A null inputUris
    // fails at size() with a NullPointerException. An empty list yields no input configs.
    this.inputConfigs = new ArrayList<>(inputUris.size());
    for (int i = 0; i < inputUris.size(); i++) {
      this.inputConfigs.add(new BatchInputConfig(mimeType, inputUris.get(i)));
    }
  }

  public List<BatchInputConfig> getInputConfigs() {
    return inputConfigs;
  }

  public BatchOutputConfig getOutputConfig() {
    return outputConfig;
  }

  public static class BatchInputConfig {
    String mimeType;

    String gcsSource;

    /**
     * Package-private, so input configs are created by code in this package, such as the enclosing
     * constructor.
     */
    BatchInputConfig(String mimeType, String gcsSource) {
      super();
      this.gcsSource = gcsSource;
      this.mimeType = mimeType;
    }

    public String getMimeType() {
      return mimeType;
    }

    public String getGcsSource() {
      return gcsSource;
    }
  }

  public static class BatchOutputConfig {
    String gcsDestination;

    BatchOutputConfig(String gcsDestination) {
      super();
      this.gcsDestination = gcsDestination;
    }

    public String getGcsDestination() {
      return gcsDestination;
    }
  }
}
