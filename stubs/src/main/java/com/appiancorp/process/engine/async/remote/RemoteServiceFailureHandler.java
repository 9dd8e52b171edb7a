// Stand-in for the host's classifier of remote smart-service failures: I/O errors, timeouts and
// 5xx answers (anywhere in the cause chain) are retried, anything else is fatal.
package com.appiancorp.process.engine.async.remote;

import com.appiancorp.rss.client.invoker.ApiException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RemoteServiceFailureHandler {

  public Rs2FrameworkReaction handleException(Exception exception) {
    for (Throwable t = exception; t != null; t = t.getCause()) {
      if (t instanceof IOException || t instanceof TimeoutException
          || t instanceof ApiException && ((ApiException) t).getCode() >= 500) {
        return new Rs2FrameworkReaction(Rs2FrameworkReaction.Type.Retry);
      }
    }
    return new Rs2FrameworkReaction(Rs2FrameworkReaction.Type.FatalError);
  }
}
