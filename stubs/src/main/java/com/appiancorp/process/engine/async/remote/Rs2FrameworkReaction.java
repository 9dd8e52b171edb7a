// Stand-in for the host's decision on a failed remote smart-service call: retry it or fail for good.
package com.appiancorp.process.engine.async.remote;

public class Rs2FrameworkReaction {

  public enum Type {
    Retry, FatalError
  }

  private final Type reactionType;

  public Rs2FrameworkReaction(Type reactionType) {
    this.reactionType = reactionType;
  }

  public Type getReactionType() {
    return reactionType;
  }
}
