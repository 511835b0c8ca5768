/*
 * Runs the daemon's accept loop. It first writes its DaemonInfo into the pid file, installs a
 * shutdown hook and schedules an idle check. Each accepted socket then gets a greeting, and its
 * first packet is handed to a thread pool that runs the registered command and sends back a status
 * packet. Every accepted connection and every async task raises runningCommands. requestShutdown
 * weighs that counter, the pid file lock and the idleness of the sync queues to decide whether to
 * stop now, schedule a later check through ShutdownScheduler, or stay up. One SyncWorker is kept
 * per repository base directory and is created on first request.
 */
package org.tmatesoft.translator.daemon;

import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.FileLocker;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.ProcessRegistry;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.SocketConnection;
import org.tmatesoft.translator.protocol.Status;
import org.tmatesoft.translator.sync.RepositoryFiles;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Daemon holds the state of the daemon process: it serves client connections
 * and shuts the process down on request or when idle. Shutdown hooks and pid
 * file checks make sure the process does not outlive its pid file.
 */
public class Daemon implements Runnable {

  public static final String LICENSE_INTERVAL_PROPERTY = "subgit.licenseCheckMinimalInterval";

  /**
   * One hour in milliseconds (3,600,000); this is both the default and the upper bound for the
   * license check interval.
   */
  private static final long MAX_LICENSE_CHECK_INTERVAL = 1000 * 60 * 60;
  private static final int IDLE_CHECK_DELAY = 1000 * 60; // first idle check after one minute
  /**
   * Ten minutes; pool threads above the core size end after this long without work.
   */
  private static final int THREAD_KEEP_ALIVE = 1000 * 60 * 10;
  /**
   * Number of pool threads kept alive even when idle.
   */
  private static final int CORE_POOL_SIZE = 4;

  /**
   * Registry that executeCommand uses to check, parse and instantiate commands by name.
   */
  private final ProcessRegistry handler;
  private final DaemonInfo daemonInfo;
  private final PidFile pidFile;
  /**
   * Passed to writeDaemonInfo when the pid file is written at startup.
   */
  private final long pidFileTimeout;
  private final DefaultProcessEnvironment settings;

  // closed and set to null on shutdown
  private ServerSocket serverSocket;
  /**
   * Created lazily by getExecutor.
   */
  private ExecutorService executor;

  /**
   * Registered with the runtime only after the pid file holds this daemon's info; removed during
   * an immediate shutdown.
   */
  private ProcessThread shutdownHook;

  /**
   * Maps the absolute path of a repository base directory to its SyncWorker; obtainSyncQueue and
   * allQueuesIdle read it under this object's monitor.
   */
  private final Map syncQueues;

  /**
   * Connections and async tasks in flight; handleConnection and scheduleAsync raise it, and
   * requestShutdown refuses to stop while it is above zero (or above one for SHUTDOWN_COMMAND).
   */
  final AtomicInteger runningCommands;

  // we need to serialise daemon shutdown requests and ensure that only one thread
  // will enter requestShutdown, that's why we check this lock at the very beginning
  // of method execution
  private final Semaphore shutdownLock = new Semaphore(1);

  /**
   * Starts at 0, so the first checkLicense call always finds the interval elapsed and schedules a
   * check.
   */
  private final AtomicLong lastLicenseCheck;
  /**
   * A single permit, taken with tryAcquire, so a concurrent license check is skipped rather than
   * made to wait.
   */
  private final Semaphore licenseCheckLock;
  /**
   * Zero makes shutdown requests act at once, a positive value defers them through the scheduler,
   * and a negative value keeps the daemon up.
   */
  private final long idleTimeout;

  /**
   * Millisecond stamp of the last markActivity call; ShutdownCheckTask compares it with the stamp
   * it was created with.
   */
  private final AtomicLong lastActivity;
  private final ShutdownScheduler shutdownScheduler;

  public Daemon(DaemonInfo daemonInfo, File pidFileLocation,
      ServerSocket serverSocket, long pidFileTimeout, long idleTimeout,
      DefaultProcessEnvironment settings, ProcessRegistry handler)
      throws TranslatorException {
    this.handler = handler;
    this.daemonInfo = daemonInfo;
    this.pidFile = new PidFile(pidFileLocation);
    this.pidFileTimeout = pidFileTimeout;
    this.serverSocket = serverSocket;
    this.settings = settings;
    this.syncQueues = new HashMap();
    this.runningCommands = new AtomicInteger(0);
    this.idleTimeout = idleTimeout;
    this.lastLicenseCheck = new AtomicLong(0);
    this.licenseCheckLock = new Semaphore(1);
    this.lastActivity = new AtomicLong(0L);
    this.shutdownScheduler = new ShutdownScheduler(this);
  }

  public PidFile getPidFile() {
    return pidFile;
  }

  public DefaultProcessEnvironment getSettings() {
    return settings;
  }

  public Environment getConfig() {
    return getSettings().getContext();
  }

  /**
   * Synchronized so concurrent hook commands for one repository share a single worker. The worker
   * is started before it is stored. The key is an absolute path, not a canonical one, so two
   * different paths to the same directory get separate workers.
   */
  public synchronized SyncWorker obtainSyncQueue(
      RepositoryFiles repositoryFiles) {
    String key = repositoryFiles.getBaseDir().getAbsolutePath();
    if (!syncQueues.containsKey(key)) {
      SyncWorker worker = createSyncQueue(repositoryFiles);
      worker.start();
      syncQueues.put(key, worker);
      ErrorLog.getInstance().logFormatted(
          "Added new sync queue for repositorySync %s", key);
      ErrorLog.getInstance().logFormatted(
          "Total count of sync queues: %s", syncQueues.size());
    }
    return (SyncWorker) syncQueues.get(key);
  }

  /**
   * The worker is built by RepositoryFiles, which is given this daemon.
   */
  private SyncWorker createSyncQueue(RepositoryFiles files) {
    return files.resolveFile(this);
  }

  /**
   * Returns true when there are no queues at all.
   */
  private synchronized boolean allQueuesIdle() {
    for (Iterator it = syncQueues.values().iterator(); it.hasNext();) {
      SyncWorker worker = (SyncWorker) it.next();
      if (!worker.isIdle()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Setting the field to null makes a second call do nothing.
   */
  private void closeServerSocket() {
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        ErrorLog.getInstance().logException(e);
      }
      serverSocket = null;
    }
  }

  /**
   * ErrorLog is shut down in the finally block however the accept loop ends, including when
   * startup fails.
   */
  public void run() {
    ErrorLog.getInstance().logInfo("Daemon thread started");
    try {
      acceptConnections();
    } finally {
      ErrorLog.getInstance().shutdown();
    }
  }

  private void acceptConnections() {
    DaemonInfo info = null;
    try {
      // The info is written and then read back; null or different info means the file does not
      // hold this daemon, and the daemon exits without serving.
      info = getPidFile().writeDaemonInfo(getDaemonInfo(), pidFileTimeout);
      if (info == null || !info.equals(getDaemonInfo())) {
        ErrorLog.getInstance().logFormatted(
            "Cannot read pid file back from '%s', exiting.",
            getPidFile().getFile());
        return;
      } else {
        if (info != null) {
          // The hook is installed only once the pid file is confirmed to hold this daemon's info.
          installShutdownHook(info);
        }
      }
    } catch (TranslatorException e) {
      ErrorLog.getInstance().logThrowable(e,
          "Cannot write pid file to '%s', exiting.", getPidFile().getFile());
      return;
    }
    // First idle check runs after IDLE_CHECK_DELAY (one minute).
    scheduleShutdownCheck();

    // Class.forName with initialize set to true runs the JNA Native class's static initializer
    // here; a failure is only logged.
    initializeClass(Native.class);

    Socket clientSocket = null;
    while (true) {
      try {
        // When the server socket has an accept timeout, a timeout yields a null client, so the
        // loop still reaches the pid file check below.
        clientSocket = serverSocket.accept();
      } catch (SocketTimeoutException t) {
        clientSocket = null;
      } catch (IOException e) {
        ErrorLog.getInstance().logException(e);
        break;
      }
      PidFile pf = getPidFile();
      // Runs on every iteration, timeouts included. If the pid file is unreadable or now holds
      // other info, the daemon forces shutdown with NO_PID_FILE and leaves the loop, and a socket
      // accepted in this iteration is not served.
      if (!pf.isPidFileReadable() || !info.equals(pf.readDaemonInfo())) {
        requestShutdown(true, ShutdownReason.NO_PID_FILE);
        break;
      }
      if (clientSocket == null) {
        continue;
      }
      // Updating lastActivity makes any pending ShutdownCheckTask find a different stamp and do
      // nothing.
      markActivity();
      try {
        handleConnection(clientSocket);
      } catch (TranslatorException e) {
        ErrorLog.getInstance().logException(e);
      } catch (RejectedExecutionException e) {
        ErrorLog.getInstance().logException(e);
        break;
      }
    }
  }

  private DaemonInfo getDaemonInfo() {
    return daemonInfo;
  }

  /**
   * Iterates the HashMap keys, so the order is not meaningful; each key is turned back into an
   * absolute File.
   */
  public Set getSyncedDirectories() {
    Set result = new LinkedHashSet();
    for (Iterator it = syncQueues.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      result.add(new File(key).getAbsoluteFile());
    }
    return result;
  }

  private void installShutdownHook(DaemonInfo info) {
    shutdownHook = new ProcessThread(this, info);
    Runtime.getRuntime().addShutdownHook(shutdownHook);
  }

  private void removeShutdownHook() {
    if (shutdownHook != null) {
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
      shutdownHook = null;
    }
  }

  /**
   * Deletes the file only while it still holds this daemon's info, so a pid file rewritten by
   * another daemon is left in place.
   */
  final void deletePidFile() {
    PidFile pf = getPidFile();
    DaemonInfo info = pf.readDaemonInfo();

    ErrorLog.getInstance().logFormatted("Daemon info %s from file '%s'",
        daemonInfo, pf.getFile());

    if (getDaemonInfo() != null && info != null
        && info.equals(getDaemonInfo())) {
      pf.deletePidFile();
    }
  }

  private void handleConnection(Socket clientSocket)
      throws TranslatorException {
    SocketConnection connection = new SocketConnection(clientSocket);
    // The counter is raised before the greeting and stays raised when the CommandRunnable takes
    // over; only the failure path below lowers it here.
    int running = runningCommands.incrementAndGet();
    ErrorLog.getInstance().logFormatted(
        "Command started, commands running: %s.", running);

    Packet initialPacket = null;
    try {
      sendGreeting(connection);
      initialPacket = connection.receive();
    } catch (Throwable e) {
      running = runningCommands.decrementAndGet();
      ErrorLog.getInstance().logThrowable(e,
          "Command failed, commands running: %s.", running);
      connection.close();
      requestShutdown(false);
      throw TranslatorException.createFromCause(e);
    }

    CommandRunnable cr = new CommandRunnable(this, connection, initialPacket);
    getExecutor().execute(cr);
  }

  private void sendGreeting(SocketConnection connection)
      throws TranslatorException {
    connection.send(ProductInfo.getInstance().toPacket());
  }

  /**
   * Replies SKIP when the command is not registered or no process is created, and OK after a
   * successful execute. A FormattedException replies WARNING with its message, and any other
   * Throwable replies ERROR. The reply is attempted in finally in every case, and a failed send is
   * only logged. The registry is queried by getName, but the SKIP and OK replies carry getType.
   */
  void executeCommand(SocketConnection connection, Packet cmd) {
    String name = cmd.getType();

    Packet result = Packet.create(Status.SKIP, new String[] { name });
    try {
      if (handler.isRegistered(cmd.getName())) {
        CommandDescriptor spec = handler.parseArguments(cmd);

        DaemonContext commandContext = new DaemonContext(getSettings(), this,
            connection, newCommandContext(connection));

        AbstractCommand process = handler.createProcess(commandContext, spec);
        if (process != null) {
          process.execute();
          result = Packet.create(Status.OK, new String[] { name });
        }
      }
    } catch (FormattedException e) {
      result = Packet.create(Status.WARNING, new String[] { e.getMessage() });
    } catch (Throwable e) {
      result = Packet.createError(Status.ERROR, e);
    } finally {
      try {
        connection.send(result);
      } catch (TranslatorException e) {
        ErrorLog.getInstance().logException(e);
      }
    }
  }

  private TranslationListener newCommandContext(SocketConnection connection) {
    return new ProgressReporter(this, connection);
  }

  protected void scheduleAsync(Runnable task) {
    // The counter is raised before the task is handed to the executor.
    int running = runningCommands.incrementAndGet();
    ErrorLog.getInstance().logFormatted(
        "Async command scheduled, commands running: %s.", running);
    getExecutor().execute(new AsyncTaskRunnable(this, task));
  }

  /**
   * Example with the default interval: if the last check was at 3,000,000 ms and now is 5,000,000,
   * the difference of 2,000,000 is under 3,600,000, so nothing is scheduled. Math.abs makes a
   * clock that moved back also count as recent. The timestamp is updated only after the task has
   * been scheduled.
   */
  public void checkLicense() {
    if (!licenseCheckLock.tryAcquire()) {
      ErrorLog.getInstance().logInfo(
          "Skipping license check request; license check is already in progress");
      return;
    }

    try {
      long now = System.currentTimeMillis();
      long lastCheck = lastLicenseCheck.get();

      if (Math.abs(now - lastCheck) < readLicenseCheckInterval()) {
        // checked recently
        return;
      }

      // The task covers every directory that currently has a sync queue.
      Set dirs = getSyncedDirectories();
      LicenseCheckTask task = new LicenseCheckTask(dirs, getConfig(), false);
      scheduleAsync(task);

      lastLicenseCheck.set(now);
    } finally {
      licenseCheckLock.release();
    }
  }

  private void scheduleShutdownCheck() {
    ShutdownScheduler scheduler = getShutdownScheduler();
    scheduler.scheduleShutdown(IDLE_CHECK_DELAY);
  }

  private static void initializeClass(Class clazz) {
    try {
      // With initialize set to true, the class's static initializers run now; any Throwable is
      // logged and swallowed.
      Class.forName(clazz.getName(), true, clazz.getClassLoader());
    } catch (Throwable e) {
      ErrorLog.getInstance().logException(e);
    }
  }

  /**
   * Requests daemon shutdown.
   * 
   * @param force
   *            shut down now instead of scheduling it after the idle timeout
   * @return true if the shutdown was performed or scheduled
   */
  public boolean requestShutdown(boolean force) {
    return requestShutdown(force, ShutdownReason.UNKNOWN);
  }

  /**
   * Returns true when the daemon shut down at once or scheduled a later check, and false when the
   * request was skipped or refused.
   */
  public boolean requestShutdown(boolean force, ShutdownReason reason) {
    // A second concurrent request returns false at once rather than queuing behind the first.
    if (!shutdownLock.tryAcquire()) {
      ErrorLog.getInstance().logInfo(
          "Skipping daemon shutdown request: shutdown is in progress.");
      return false;
    }

    ErrorLog.getInstance().logFormatted(
        "Executing daemon shutdown request, the reason is %s.", reason);
    try {
      synchronized (this) {
        FileLocker locker = null;
        try {
          // checkLock returns null when the lock is not obtained; a lock that is obtained is
          // released in the finally block below.
          locker = getPidFile().checkLock();
          // NO_PID_FILE skips every check below: the lock, the running count and queue idleness.
          if (reason != ShutdownReason.NO_PID_FILE) {
            // Without the pid file lock, only SHUTDOWN_COMMAND goes on.
            if (locker == null
                && reason != ShutdownReason.SHUTDOWN_COMMAND) {
              ErrorLog
                  .getInstance()
                  .logInfo(
                      "Daemon failed to obtain lock on a pid file, will not shutdown unless forced.");
              return false;
            }
            int running = runningCommands.get();
            // SHUTDOWN_COMMAND tolerates exactly one running command, and other reasons need zero.
            // Examples: running=1 with UNKNOWN is refused, running=1 with SHUTDOWN_COMMAND
            // proceeds, and running=2 is refused for any reason.
            if (running > 1 || reason != ShutdownReason.SHUTDOWN_COMMAND) {
              if (running > 0) {
                ErrorLog.getInstance().logFormatted(
                    "Daemon will not shut down, there are %s open connections.",
                    running);
                return false;
              }
            } else {
              ErrorLog.getInstance().logInfo(
                  "Force shutdown with single connection.");
            }
            if (!allQueuesIdle()) {
              ErrorLog
                  .getInstance()
                  .logInfo(
                      "Daemon will not shut down, not all synchronization queues are idle.");
              return false;
            }
          }
          // Stops at once when forced, when the pid file is gone, or when idleTimeout is 0. The
          // pool stops taking new tasks first, then the pid file is deleted and the hook removed.
          // Closing the server socket last makes accept throw IOException, which ends the accept
          // loop.
          if (force
              || (reason == ShutdownReason.NO_PID_FILE || getIdleTimeout() == 0)) {
            shutdownThreadPool();
            deletePidFile();
            removeShutdownHook();
            ErrorLog.getInstance().logInfo(
                "Pid file deleted, daemon will be shut down NOW.");
            closeServerSocket();
            ErrorLog.getInstance().logInfo("Server socket closed.");
            return true;
          }
          // A positive timeout schedules a ShutdownCheckTask, which later calls
          // requestShutdown(true) only if no activity has been marked in the meantime.
          if (getIdleTimeout() > 0) {
            ErrorLog
                .getInstance()
                .logFormatted(
                    "Daemon shutdown is scheduled in %d milliseconds.",
                    getIdleTimeout());
            getShutdownScheduler().scheduleShutdown(getIdleTimeout());
            return true; // no real shutdown yet
          } else {
            ErrorLog
                .getInstance()
                .logInfo(
                    "Daemon will not shut down, it has been configured to remain idle.");
            // Marking activity also makes any pending shutdown check find a different stamp.
            markActivity();
            return false;
          }
        } finally {
          if (locker != null) {
            if (!locker.release()) {
              ErrorLog.getInstance()
                  .logInfo("Failed to release pid file lock.");
            }
          }
        }
      }
    } finally {
      shutdownLock.release();
    }
  }

  /**
   * The returned stamp is what ShutdownScheduler hands to ShutdownCheckTask; two calls within the
   * same millisecond give equal stamps.
   */
  public long markActivity() {
    long now = System.currentTimeMillis();
    lastActivity.set(now);
    return now;
  }

  public long getLastActivity() {
    return lastActivity.get();
  }

  /**
   * shutdown lets tasks already submitted finish. Clearing the field means a later getExecutor
   * call builds a new pool.
   */
  private void shutdownThreadPool() {
    getExecutor().shutdown();
    ErrorLog.getInstance().logInfo("Thread pool shutdown scheduled.");
    executor = null;
  }

  private ShutdownScheduler getShutdownScheduler() {
    return shutdownScheduler;
  }

  private long getIdleTimeout() {
    return idleTimeout;
  }

  private synchronized ExecutorService getExecutor() {
    if (executor == null) {
      // With a SynchronousQueue, each task goes straight to an idle thread or to a new one, up to
      // Integer.MAX_VALUE threads, and nothing is queued. Four core threads stay alive; extra
      // threads end after ten idle minutes.
      executor = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE,
          THREAD_KEEP_ALIVE, TimeUnit.MILLISECONDS,
          new SynchronousQueue());
    }
    return executor;
  }

  /**
   * Reads the interval in milliseconds from the system property. A missing property (parseInt of
   * null) or a non-numeric value gives one hour, and so does a negative value or one above an
   * hour. For example, "60000" gives 60000 and "7200000" gives 3600000.
   */
  static long readLicenseCheckInterval() {
    String value = System.getProperty(LICENSE_INTERVAL_PROPERTY);

    int result;
    try {
      result = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return MAX_LICENSE_CHECK_INTERVAL;
    }

    if (result < 0 || result > MAX_LICENSE_CHECK_INTERVAL) {
      return MAX_LICENSE_CHECK_INTERVAL;
    }
    return result;
  }

}
