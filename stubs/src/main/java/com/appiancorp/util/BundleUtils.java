// Stand-in for the host platform's resource bundle helper.
package com.appiancorp.util;

import java.util.ResourceBundle;

public final class BundleUtils {
  private BundleUtils() {
  }

  /** The key's text in the bundle, or the key itself when the bundle lacks it. */
  public static String getText(ResourceBundle bundle, String key) {
    return bundle.containsKey(key) ? bundle.getString(key) : key;
  }
}
