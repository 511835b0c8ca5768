/*
 * Sends each message both to a delegate Logger and to a JulLogger under SVNKit's DEFAULT log type.
 * Levels map as follows: debug and log go to FINE, info to INFO, warn to WARNING, error to SEVERE
 * and trace to FINEST.
 */
package app.soldevel;

import java.util.logging.Level;

import org.tmatesoft.svn.util.SVNLogType;

class TeeLogger implements Logger {

  TeeLogger(Logger delegate, JulLogger logger) {
    this.delegate = delegate;
    this.logger = logger;
  }

  public void debug(String message) {
    delegate.debug(message);
    logger.log(SVNLogType.DEFAULT, message, Level.FINE);
  }

  public void info(String message) {
    delegate.info(message);
    logger.log(SVNLogType.DEFAULT, message, Level.INFO);
  }

  /**
   * Forwards to the delegate's two-argument error with a null throwable rather than to its
   * one-argument form.
   */
  public void error(String message) {
    delegate.error(message, null);
    logger.log(SVNLogType.DEFAULT, message, Level.SEVERE);
  }

  /**
   * The throwable is logged as a second entry at the same level, after the message.
   */
  public void error(String message, Throwable t) {
    delegate.error(message, t);
    logger.log(SVNLogType.DEFAULT, message, Level.SEVERE);
    logger.log(SVNLogType.DEFAULT, t, Level.SEVERE);
  }

  public void warn(String message) {
    delegate.warn(message);
    logger.log(SVNLogType.DEFAULT, message, Level.WARNING);
  }

  public void warn(String message, Throwable t) {
    delegate.warn(message, t);
    logger.log(SVNLogType.DEFAULT, message, Level.WARNING);
    logger.log(SVNLogType.DEFAULT, t, Level.WARNING);
  }

  public void log(String message) {
    delegate.log(message);
    logger.log(SVNLogType.DEFAULT, message, Level.FINE);
  }

  public void trace(String message) {
    delegate.trace(message);
    logger.log(SVNLogType.DEFAULT, message, Level.FINEST);
  }

  final Logger delegate;
  final JulLogger logger;

}
