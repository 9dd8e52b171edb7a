// Stand-in for the host platform's security-context helper: runs an action with administrator rights
// (the example host has a single user, so the action just runs).
package com.appiancorp.security.auth;

public final class SpringSecurityContextHelper {
  private SpringSecurityContextHelper() {
  }

  public static void runAsAdmin(Runnable action) {
    action.run();
  }
}
