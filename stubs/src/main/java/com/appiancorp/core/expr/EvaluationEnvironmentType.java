// Stand-in for the host platform's evaluation environments that a function may be limited to.
package com.appiancorp.core.expr;

import java.util.EnumSet;
import java.util.Set;

public enum EvaluationEnvironmentType {
  SERVER, DYNAMIC_OFFLINE, PORTALS;

  public static final Set<EvaluationEnvironmentType> UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS = EnumSet.of(SERVER);
}
