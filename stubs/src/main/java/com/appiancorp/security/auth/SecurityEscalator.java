// Stand-in for the host platform's security escalator: runs an action with administrator rights. The
// example host has a single user, so it just runs the action.
package com.appiancorp.security.auth;

import java.util.concurrent.Callable;

public class SecurityEscalator {

  /** Runs the action and returns its result; a checked exception of the action is rethrown unchanged. */
  public <T> T runAsAdmin(Callable<T> action) {
    try {
      return action.call();
    } catch (Exception e) {
      throw SecurityEscalator.<RuntimeException>rethrow(e);
    }
  }

  public void runAsAdmin(Runnable action) {
    action.run();
  }

  @SuppressWarnings("unchecked")
  private static <E extends Exception> E rethrow(Exception e) throws E {
    throw (E) e;
  }
}
