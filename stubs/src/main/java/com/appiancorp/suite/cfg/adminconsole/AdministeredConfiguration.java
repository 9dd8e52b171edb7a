// Stand-in for the host platform's administered (admin-console) configuration: named properties kept in
// the example host's settings under a prefix; a group property is computed from its members. Values an
// administrator sets are also kept in admin-settings.properties of the data folder, read back at start.
package com.appiancorp.suite.cfg.adminconsole;

import com.talsatra.examplehost.HostSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

public class AdministeredConfiguration {
  private final String settingsPrefix;
  private final Map<Property, Supplier<?>> groups;

  public AdministeredConfiguration(String settingsPrefix, Map<Property, Supplier<?>> groups) {
    this.settingsPrefix = settingsPrefix;
    this.groups = groups;
    stored().forEach((key, value) -> HostSettings.set((String) key, (String) value));
  }

  private static Properties stored() {
    Properties stored = new Properties();
    Path file = storeFile();
    if (file != null && Files.exists(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        stored.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return stored;
  }

  private static Path storeFile() {
    String dataFolder = HostSettings.get("host.dataFolder", null);
    return dataFolder == null || dataFolder.isEmpty() ? null : Paths.get(dataFolder, "admin-settings.properties");
  }

  /** The property's value: the setting's text (null when unset), or the value of a group. */
  @SuppressWarnings("unchecked")
  public <T> T getValue(Property property) {
    Supplier<?> group = groups.get(property);
    if (group != null) {
      return (T) group.get();
    }
    return (T) HostSettings.get(settingsPrefix + property.getKey(), null);
  }

  /** Stores the value in the in-memory settings, where the next getValue finds it. */
  public void setValueAsAdministrator(Property property, String value) {
    if (groups.containsKey(property)) {
      throw new IllegalArgumentException(property.getName() + " is a group; set its members instead");
    }
    HostSettings.set(settingsPrefix + property.getKey(), value == null ? "" : value);
    Path file = storeFile();
    if (file != null) {
      Properties stored = stored();
      stored.setProperty(settingsPrefix + property.getKey(), value == null ? "" : value);
      try (OutputStream out = Files.newOutputStream(Files.createDirectories(file.getParent()).resolve(file.getFileName()))) {
        stored.store(out, "Admin settings set by the program");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /** A property: its admin-console name and its key in the stored settings. */
  public static final class Property {
    private final String name;
    private final String key;

    public Property(String name, String key) {
      this.name = name;
      this.key = key;
    }

    public String getName() {
      return name;
    }

    public String getKey() {
      return key;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
