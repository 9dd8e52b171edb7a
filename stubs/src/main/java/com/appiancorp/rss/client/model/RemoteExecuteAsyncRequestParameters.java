// Stand-in for the host's request to start a remote smart-service execution: its inputs.
package com.appiancorp.rss.client.model;

import java.util.ArrayList;
import java.util.List;

public class RemoteExecuteAsyncRequestParameters {
  private List<RemoteActivityClassParameter> inputs = new ArrayList<>();

  public List<RemoteActivityClassParameter> getInputs() {
    return inputs;
  }

  public void setInputs(List<RemoteActivityClassParameter> inputs) {
    this.inputs = inputs;
  }

  public RemoteExecuteAsyncRequestParameters addInputsItem(RemoteActivityClassParameter inputsItem) {
    if (inputs == null) {
      inputs = new ArrayList<>();
    }
    inputs.add(inputsItem);
    return this;
  }
}
