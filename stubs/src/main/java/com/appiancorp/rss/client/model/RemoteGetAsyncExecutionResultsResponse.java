// Stand-in for the host's answer to polling a remote smart-service execution: status, error message, return variables.
package com.appiancorp.rss.client.model;

import java.util.List;

public class RemoteGetAsyncExecutionResultsResponse {

  public enum StatusEnum {
    FAILED, PENDING, DONE
  }

  private StatusEnum status;
  private String errorMessage;
  private List<RemoteSafeActivityReturnVariable> results;

  public RemoteGetAsyncExecutionResultsResponse status(StatusEnum status) {
    this.status = status;
    return this;
  }

  public RemoteGetAsyncExecutionResultsResponse errorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  public RemoteGetAsyncExecutionResultsResponse results(List<RemoteSafeActivityReturnVariable> results) {
    this.results = results;
    return this;
  }

  public StatusEnum getStatus() {
    return status;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public List<RemoteSafeActivityReturnVariable> getResults() {
    return results;
  }

  public void setResults(List<RemoteSafeActivityReturnVariable> results) {
    this.results = results;
  }
}
