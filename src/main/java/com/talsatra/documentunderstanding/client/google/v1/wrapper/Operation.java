/*
 * Mutable holder for an operation's name, completion flag and error status; each setter returns
 * this, so setter calls can be chained.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper;

public class Operation {
  
  private String name;
  private Boolean done;
  private Status error;
  
  public String getName() {
    return name;
  }
  
  public Operation setName(String name) {
    this.name = name;
    return this;
  }
  /**
   * The flag is boxed, so null means it was never set.
   */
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
