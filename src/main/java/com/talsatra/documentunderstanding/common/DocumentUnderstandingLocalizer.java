/*
 * Returns localized strings from the module's resource bundle, using the current service context's
 * locale, and can fill in MessageFormat placeholders with string tokens.
 */
package com.talsatra.documentunderstanding.common;

import com.appiancorp.services.spring.ServiceContextProvider;
import com.appiancorp.util.BundleUtils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DocumentUnderstandingLocalizer {

  public static final String RESOURCE_BUNDLE = "com.talsatra.documentunderstanding.resources";

  private final ServiceContextProvider serviceContextProvider;

  public DocumentUnderstandingLocalizer(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
  }

  public String getPopulatedPropertyByKeyAndTokens(String key, String ... tokens) {
    // The cast spreads the tokens as separate arguments, so the pattern "Job {0} failed" with
    // token "12" yields "Job 12 failed".
    return MessageFormat.format(getPropertyByKey(key), (Object[]) tokens);
  }

  public String getPropertyByKey(String key) {
    return BundleUtils.getText(getResourceBundle(), key);
  }

  private ResourceBundle getResourceBundle() {
    // The bundle is resolved on each call, so the locale follows the current context.
    return ResourceBundle.getBundle(RESOURCE_BUNDLE, serviceContextProvider.get().getLocale());
  }
}
