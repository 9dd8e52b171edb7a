// Stand-in for the host platform's base of timer tasks that clean a content folder: the host schedules
// an enabled task on a java.util.Timer every getCleanupPeriodMs() milliseconds.
package com.appiancorp.content;

import java.util.TimerTask;

public abstract class CleanupFolderTimerTask extends TimerTask {
  public abstract long getCleanupPeriodMs();

  public abstract boolean enabled();
}
