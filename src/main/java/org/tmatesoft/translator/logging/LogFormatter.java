/*
 * Formats each record as "[yyyy-MM-dd HH:mm:ss.SSS][name][thread id] message" on one line,
 * followed by the stack trace of any attached throwable.
 */
package org.tmatesoft.translator.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

class LogFormatter extends SimpleFormatter {

  private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private static final FieldPosition FIELD_POSITION = new FieldPosition(0);

  private final String loggerName;
  /**
   * Reused for every record instead of allocating a new Date, which is why format is synchronized.
   */
  private final Date date;

  LogFormatter(String loggerName) {
    this.loggerName = loggerName;
    this.date = new Date();
  }

  private String getLoggerName() {
    return loggerName;
  }

  @Override
  public synchronized String format(LogRecord record) {
    StringBuffer result = new StringBuffer();
    date.setTime(record.getMillis());
    result.append('[');
    // The SimpleDateFormat is static and not thread-safe, so all formatter instances lock on it
    // while formatting.
    synchronized (LogFormatter.TIMESTAMP_FORMAT) {
      LogFormatter.TIMESTAMP_FORMAT.format(date, result, LogFormatter.FIELD_POSITION);
    }
    result.append(']');
    if (getLoggerName() != null) {
      result.append('[').append(getLoggerName()).append(']');
    }
    result.append('[');
    result.append(record.getThreadID());
    result.append(']');
    result.append(' ');
    // The raw message is used, not formatMessage, so {0}-style parameters are not substituted;
    // ErrorLog has already formatted the text.
    result.append(record.getMessage());
    result.append('\n');
    if (record.getThrown() != null) {
      StringWriter statBuf = new StringWriter();
      record.getThrown().printStackTrace(new PrintWriter(statBuf));
      result.append(statBuf.getBuffer());
    }
    return result.toString();
  }

}
