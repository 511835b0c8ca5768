/*
 * Runs as a scheduled idle check. It forces shutdown only when the daemon's lastActivity still
 * equals the stamp this task was created with. Any markActivity call in between, including one
 * made by a newer scheduleShutdown, turns the check into a no-op.
 */
package org.tmatesoft.translator.daemon;

class ShutdownCheckTask implements Runnable {
  final long generation;
  final ShutdownScheduler owner;

  ShutdownCheckTask(ShutdownScheduler owner, long generation) {
    this.owner = owner;
    this.generation = generation;
  }

  public void run() {
    boolean noActivity = generation == owner.daemon.getLastActivity();
    if (noActivity) {
      owner.getDaemon().requestShutdown(true);
    }
  }
}
