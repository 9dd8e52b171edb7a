// Stand-in for the host platform's provider of the current caller's service context; the caller here
// is always the administrator.
package com.appiancorp.services.spring;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.services.ServiceContextFactory;

public class ServiceContextProvider {
  public ServiceContext get() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }
}
