/*
 * Reasons given with a shutdown request; requestShutdown skips or relaxes its checks for
 * NO_PID_FILE and SHUTDOWN_COMMAND.
 */
package org.tmatesoft.translator.daemon;

public enum ShutdownReason {

  UNKNOWN, SHUTDOWN_COMMAND, NO_PID_FILE;

}
