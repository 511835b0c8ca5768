/*
 * Logger that discards every message and throwable at every level, for callers that need a Logger
 * but want no output.
 */
package app.soldevel;

public class NullLogger implements Logger {

  public void debug(String message) {}

  public void info(String message) {}

  public void error(String message) {}

  public void error(String message, Throwable t) {}

  public void trace(String message) {}
  public void warn(String message) {}
  public void warn(String message, Throwable t) {}
  public void log(String message) {}

}
