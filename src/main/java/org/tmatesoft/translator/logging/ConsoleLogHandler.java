package org.tmatesoft.translator.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes log records to standard error, flushing after each record, so console logging stays
 * apart from the program's regular output on standard out.
 */
class ConsoleLogHandler extends StreamHandler {

  ConsoleLogHandler(Level level, Formatter formatter) {
    super(System.err, formatter);
    setLevel(level);
  }

  @Override
  public synchronized void publish(LogRecord record) {
    super.publish(record);
    // Each record is flushed at once, so it shows up right away instead of waiting in the stream's
    // buffer.
    flush();
  }

  /**
   * Standard error is only flushed, never closed.
   */
  @Override
  public synchronized void close() {
    flush();
  }

}
