/*
 * Holds a processor's fields as plain strings and adds derived views on them: the type parsed into
 * a ProcessorType, the id taken from the name's last path segment, and an enabled check on the
 * state. listType supplies a Gson type token for a list of processors.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper;

import com.talsatra.documentunderstanding.client.google.v1.ProcessorType;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Processor {

  private static final String ENABLED_STATE = "ENABLED";
  private String name;
  private String type;
  private String displayName;
  private String state;
  private String processEndpoint;
  private String createTime;
  private String defaultProcessorVersion;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Falls back to UNRECOGNIZED when the stored string is null or matches no constant name, since
   * valueOf throws in both cases.
   */
  public ProcessorType getType() {
    try {
      return ProcessorType.valueOf(type);
    } catch (Exception e) {
      return ProcessorType.UNRECOGNIZED;
    }
  }

  public void setType(ProcessorType type) {
    this.type = type.name();
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getProcessEndpoint() {
    return processEndpoint;
  }

  public void setProcessEndpoint(String processEndpoint) {
    this.processEndpoint = processEndpoint;
  }

  public String getCreateTime() {
    return createTime;
  }

  public void setCreateTime(String createTime) {
    this.createTime = createTime;
  }

  public String getDefaultProcessorVersion() {
    return defaultProcessorVersion;
  }

  public void setDefaultProcessorVersion(String defaultProcessorVersion) {
    this.defaultProcessorVersion = defaultProcessorVersion;
  }

  /**
   * Returns the text after the last slash, so the name "a/b/c" gives "c". A name without a slash
   * is returned whole, because lastIndexOf gives -1. A null name throws.
   */
  public String getId() {
    return getName().substring(getName().lastIndexOf("/") + 1);
  }

  public static Type listType() {
    return new TypeToken<ArrayList<Processor>>() {
    }.getType();
  }

  /**
   * Uses an exact, case-sensitive match, so a null state counts as not enabled.
   */
  public boolean isEnabled() {
    return ENABLED_STATE.equals(getState());
  }
}
