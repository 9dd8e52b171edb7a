/*
 * Describes a long-running operation by name, metadata, done flag and error Status; each setter
 * returns this, so calls can be chained.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public class Operation {
  private String name;
  private Object metadata;
  /**
   * Boxed, so an unknown done state reads as null, not false, and unboxing it directly would
   * throw.
   */
  private Boolean done;

  private Status error;


  public String getName() {
    return name;
  }

  public Operation setName(String name) {
    this.name = name;
    return this;
  }

  public Object getMetadata() {
    return metadata;
  }

  public Operation setMetadata(Object metadata) {
    this.metadata = metadata;
    return this;
  }

  public Boolean getDone() {
    return done;
  }

  public Operation setDone(Boolean done) {
    this.done = done;
    return this;
  }

  public Status getError() {
    return error;
  }

  public Operation setError(Status error) {
    this.error = error;
    return this;
  }
}
