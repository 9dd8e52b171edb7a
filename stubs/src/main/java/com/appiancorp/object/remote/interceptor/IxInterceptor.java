// Stand-in for the host's hook around importing and exporting a remote design object, chosen by its key.
package com.appiancorp.object.remote.interceptor;

import com.appiancorp.object.exceptions.TalsatraObjectActionException;
import com.appiancorp.object.remote.ia.RdoWithAttachments;
import com.appiancorp.rdo.client.invoker.ApiException;
import com.appiancorp.rdo.client.model.RemoteIxDesignObject;
import com.appiancorp.rdo.client.model.RemoteIxDesignObjectImportResponse;

import java.io.InputStream;
import java.util.Map;
import java.util.function.Supplier;

public interface IxInterceptor {

  @FunctionalInterface
  interface ThrowingFunction<A, B, R> {
    R apply(A a, B b) throws ApiException, TalsatraObjectActionException;
  }

  String getKey();

  RemoteIxDesignObjectImportResponse interceptImport(
      Supplier<RemoteIxDesignObject> getDesignObject,
      Supplier<Map<String, InputStream>> getAttachments,
      ThrowingFunction<RemoteIxDesignObject, Map<String, InputStream>, RemoteIxDesignObjectImportResponse> completeImport)
      throws ApiException, TalsatraObjectActionException;

  RdoWithAttachments interceptExport(Supplier<RdoWithAttachments> getRemoteIxDesignObject);
}
