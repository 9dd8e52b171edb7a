// Stand-in for the host's hook around polling a remote smart-service execution, chosen by its key.
package com.appiancorp.object.remote.interceptor;

import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;

import java.util.function.Function;

public interface RemotePollingInterceptor {
  String getKey();

  RemoteGetAsyncExecutionResultsResponse interceptPoll(
      Function<String, RemoteGetAsyncExecutionResultsResponse> function, String executionId);
}
