/*
 * Bridges two logging interfaces, the app.soldevel Logger and SVNKit's ISVNDebugLog, onto the
 * ErrorLog of the calling thread, which is looked up again on every call. All plain messages
 * become INFO records. Every throwable goes through logException or logExceptionWithMessage, so
 * its stack trace is kept. Trace and the fine, finer and finest calls are dropped. The stream
 * hooks return the given stream or a discard stream, so SVNKit traffic is never captured.
 * ErrorLog's static block registers the single instance with Check and as SVNKit's default debug
 * log.
 */
package org.tmatesoft.translator.logging;

import app.soldevel.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public class DebugLogAdapter implements Logger, ISVNDebugLog {

  /**
   * Single shared instance; the adapter keeps no state of its own, so one object serves every
   * thread.
   */
  private static final DebugLogAdapter INSTANCE = new DebugLogAdapter();

  public static DebugLogAdapter getInstance() {
    return INSTANCE;
  }

  public void info(String s) {
    ErrorLog.getInstance().logInfo(s);
  }

  public void debug(String s) {
    ErrorLog.getInstance().logInfo(s);
  }

  public void warn(String s) {
    ErrorLog.getInstance().logInfo(s);
  }

  public void warn(String s, Throwable throwable) {
    ErrorLog.getInstance().logExceptionWithMessage(throwable, s);
  }

  public void log(String s) {
    ErrorLog.getInstance().logInfo(s);
  }

  public void error(String s, Throwable throwable) {
    ErrorLog.getInstance().logExceptionWithMessage(throwable, s);
  }

  public void trace(String s) {
  }

  public void logError(SVNLogType logType, String message) {
    ErrorLog.getInstance().logInfo(message);
  }

  public void logError(SVNLogType logType, Throwable th) {
    ErrorLog.getInstance().logException(th);
  }

  public void logSevere(SVNLogType logType, String message) {
    ErrorLog.getInstance().logInfo(message);
  }

  public void logSevere(SVNLogType logType, Throwable th) {
    ErrorLog.getInstance().logException(th);
  }

  public void logFine(SVNLogType logType, Throwable th) {
  }

  public void logFine(SVNLogType logType, String message) {
  }

  public void logFiner(SVNLogType logType, Throwable th) {
  }

  public void logFiner(SVNLogType logType, String message) {
  }

  public void logFinest(SVNLogType logType, Throwable th) {
  }

  public void logFinest(SVNLogType logType, String message) {
  }

  public void log(SVNLogType logType, Throwable th, Level level) {
    // Only FINE, FINER and FINEST are filtered out; INFO, WARNING, SEVERE, CONFIG and even a null
    // level all reach the log, which records them at INFO.
    if (level != Level.FINE && level != Level.FINER && level != Level.FINEST) {
      ErrorLog.getInstance().logException(th);
    }
  }

  public void log(SVNLogType logType, String message, Level level) {
    if (level != Level.FINE && level != Level.FINER && level != Level.FINEST) {
      ErrorLog.getInstance().logInfo(message);
    }
  }

  public void log(SVNLogType logType, String message, byte[] data) {
  }

  public InputStream createLogStream(SVNLogType logType, InputStream in) {
    return in;
  }

  public OutputStream createLogStream(SVNLogType logType, OutputStream out) {
    return out;
  }

  public OutputStream createOutputLogStream() {
    return SVNFileUtil.DUMMY_OUT;
  }

  public OutputStream createInputLogStream() {
    return SVNFileUtil.DUMMY_OUT;
  }

  public void flushStream(Object stream) {
  }

}
