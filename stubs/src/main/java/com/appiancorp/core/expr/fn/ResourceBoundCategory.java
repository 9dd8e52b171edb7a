// Stand-in for the host platform's classes of function cost.
package com.appiancorp.core.expr.fn;

public enum ResourceBoundCategory {
  CPU, IO
}
