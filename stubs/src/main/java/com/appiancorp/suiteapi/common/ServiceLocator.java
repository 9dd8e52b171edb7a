// Stand-in for the host platform's lookup of its public API services for a service context. There is
// one user here, so every context gets the same content service.
package com.appiancorp.suiteapi.common;

import com.appiancorp.content.LocalContentService;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.content.ContentService;

public final class ServiceLocator {
  private ServiceLocator() {
  }

  public static ContentService getContentService(ServiceContext serviceContext) {
    return LocalContentService.getInstance();
  }
}
