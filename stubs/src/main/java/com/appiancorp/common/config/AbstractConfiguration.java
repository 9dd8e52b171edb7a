// Stand-in for the host platform's configuration base class: values of a named bundle from the host settings.
package com.appiancorp.common.config;

import com.atlassian.core.util.DateUtils;
import com.talsatra.examplehost.HostSettings;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * A key's value is the host setting {@code <bundleName>.<key>}, else the key of the classpath resource
 * bundle {@code bundleName} when there is one, else the caller's default. A value that does not
 * parse gives the default as well.
 */
public abstract class AbstractConfiguration {
  private static final Logger LOG = Logger.getLogger(AbstractConfiguration.class);

  private final String bundleName;
  private final ResourceBundle bundle;

  protected AbstractConfiguration(String bundleName, boolean customProperties) {
    this.bundleName = bundleName;
    this.bundle = loadBundle(bundleName);
  }

  private static ResourceBundle loadBundle(String bundleName) {
    try {
      return ResourceBundle.getBundle(bundleName);
    } catch (MissingResourceException e) {
      return null;
    }
  }

  private String getValue(String key) {
    String value = HostSettings.get(bundleName + "." + key, null);
    if (value == null && bundle != null && bundle.containsKey(key)) {
      value = bundle.getString(key);
    }
    return value == null || value.isBlank() ? null : value.trim();
  }

  public String getString(String key, String defaultValue) {
    String value = getValue(key);
    return value == null ? defaultValue : value;
  }

  public int getInt(String key, int defaultValue) {
    String value = getValue(key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return invalid(key, value, defaultValue);
    }
  }

  /** Like getInt, but a value that is not positive gives the default. */
  public int getPositiveInt(String key, int defaultValue) {
    int value = getInt(key, defaultValue);
    return value > 0 ? value : invalid(key, value, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    String value = getValue(key);
    try {
      return value == null ? defaultValue : Long.parseLong(value);
    } catch (NumberFormatException e) {
      return invalid(key, value, defaultValue);
    }
  }

  public double getDouble(String key, double defaultValue) {
    String value = getValue(key);
    try {
      return value == null ? defaultValue : Double.parseDouble(value);
    } catch (NumberFormatException e) {
      return invalid(key, value, defaultValue);
    }
  }

  /** The value is a number of units (fractions allowed); the result and the default are milliseconds. */
  public long getDuration(String key, DateUtils.Duration unit, long defaultMillis) {
    String value = getValue(key);
    try {
      return value == null ? defaultMillis : Math.round(Double.parseDouble(value) * unit.getMilliseconds());
    } catch (NumberFormatException e) {
      return invalid(key, value, defaultMillis);
    }
  }

  private <T> T invalid(String key, Object value, T defaultValue) {
    LOG.warn("Invalid value [" + value + "] for " + bundleName + "." + key + "; using " + defaultValue);
    return defaultValue;
  }
}
