// Stand-in for the host's answer to starting a remote smart-service execution: the execution id.
package com.appiancorp.rss.client.model;

public class RemoteExecuteAsyncResponse {
  private String executionId;

  public RemoteExecuteAsyncResponse executionId(String executionId) {
    this.executionId = executionId;
    return this;
  }

  public String getExecutionId() {
    return executionId;
  }

  public void setExecutionId(String executionId) {
    this.executionId = executionId;
  }
}
