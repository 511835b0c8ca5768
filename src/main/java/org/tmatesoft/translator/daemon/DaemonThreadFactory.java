/*
 * Builds threads for the shutdown scheduler's executor. Each thread is named after the product
 * with a "-shutdown-scheduler" suffix and marked as a daemon thread, so it does not keep the JVM
 * running.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.ThreadFactory;

import org.tmatesoft.translator.util.ProductInfo;

class DaemonThreadFactory implements ThreadFactory {
  final ShutdownScheduler scheduler;

  DaemonThreadFactory(ShutdownScheduler scheduler) {
    this.scheduler = scheduler;
  }

  public Thread newThread(Runnable r) {
    Thread thread = new Thread(r);
    thread.setName(ProductInfo.getInstance().getName()
        + "-shutdown-scheduler");
    thread.setDaemon(true);
    return thread;
  }
}
