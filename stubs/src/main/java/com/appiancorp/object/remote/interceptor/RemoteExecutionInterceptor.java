// Stand-in for the host's hook around starting a remote smart-service execution, chosen by its key.
package com.appiancorp.object.remote.interceptor;

import com.appiancorp.rss.client.invoker.ApiException;
import com.appiancorp.rss.client.model.RemoteExecuteAsyncRequestParameters;
import com.appiancorp.rss.client.model.RemoteExecuteAsyncResponse;
import com.appiancorp.rss.client.model.RemoteFileInformation;

import java.util.List;
import java.util.function.Function;

public interface RemoteExecutionInterceptor {
  String getKey();

  RemoteExecuteAsyncResponse interceptExecution(
      Function<RemoteExecuteAsyncRequestParameters, RemoteExecuteAsyncResponse> function,
      RemoteExecuteAsyncRequestParameters requestParams,
      List<RemoteFileInformation> remoteFileInformationList) throws ApiException;
}
