/*
 * Defers daemon shutdown checks. On the first request it creates a single-thread scheduled
 * executor. Each scheduleShutdown call marks activity and schedules a ShutdownCheckTask with that
 * stamp, so only the most recently scheduled check can still match when it runs.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Schedules daemon shutdown checks after a delay.
 * 
 */
public class ShutdownScheduler {

  final Daemon daemon;
  private ScheduledExecutorService scheduler;

  public ShutdownScheduler(Daemon daemon) {
    this.daemon = daemon;
  }

  /**
   * Synchronized so concurrent calls create only one executor.
   */
  public synchronized void scheduleShutdown(long delay) {
    if (scheduler == null) {
      scheduler = Executors
          .newSingleThreadScheduledExecutor(new DaemonThreadFactory(this));
    }

    // Marking activity here also makes earlier pending checks stale.
    long activityMarker = daemon.markActivity();
    ShutdownCheckTask task = new ShutdownCheckTask(this, activityMarker);
    scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
  }

  final Daemon getDaemon() {
    return daemon;
  }

}
