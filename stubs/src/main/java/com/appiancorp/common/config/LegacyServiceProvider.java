// Stand-in for the host platform's provider of its older content services; both are the one local
// content service here.
package com.appiancorp.common.config;

import com.appiancorp.content.ExtendedContentService;
import com.appiancorp.content.LocalContentService;
import com.appiancorp.suiteapi.content.ContentService;

public class LegacyServiceProvider {
  public ContentService getContentService() {
    return LocalContentService.getInstance();
  }

  public ExtendedContentService getExtendedContentService() {
    return LocalContentService.getInstance();
  }
}
