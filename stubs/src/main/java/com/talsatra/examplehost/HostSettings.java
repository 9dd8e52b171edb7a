// The example host's settings: one key=value properties file, read once at start, that the host
// stand-ins read their settings from. Keys of the code's configuration bundles are <bundle>.<key>.
package com.talsatra.examplehost;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class HostSettings {
  private static final Properties SETTINGS = new Properties();

  private HostSettings() {
  }

  public static void load(Path file) {
    try (InputStream in = Files.newInputStream(file)) {
      SETTINGS.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read the settings file " + file, e);
    }
  }

  /** A setting: a -D system property of the same key first, then the settings file, then the default. */
  public static String get(String key, String defaultValue) {
    return System.getProperty(key, SETTINGS.getProperty(key, defaultValue));
  }

  public static boolean getBoolean(String key, boolean defaultValue) {
    String value = get(key, null);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public static void set(String key, String value) {
    SETTINGS.setProperty(key, value);
    System.clearProperty(key);
  }
}
