/*
 * Keeps log records in arrival order within an approximate memory budget, evicting the oldest once
 * the running size estimate exceeds the limit. Sizes are rough guesses from message, stack-trace
 * and cause-chain text lengths, not measured memory.
 */
package org.tmatesoft.translator.logging;

import java.util.LinkedList;
import java.util.logging.LogRecord;

final class LogRecordBuffer {

  /**
   * Package-visible so MemoryCacheHandler can replay and clear the records directly.
   */
  final LinkedList records;
  private final int maxBytes;

  private int currentBytes;

  LogRecordBuffer(int maxBytes) {
    this.records = new LinkedList();
    this.maxBytes = maxBytes;
    this.currentBytes = 0;
  }

  private int getMaxBytes() {
    return maxBytes;
  }

  private int getCurrentBytes() {
    return currentBytes;
  }

  void addRecord(LogRecord record) {
    // Eviction happens before adding, so the total can exceed maxBytes by the newest record; the
    // 1024 floor keeps at least about a kilobyte of records even when maxBytes is smaller.
    while (getCurrentBytes() > getMaxBytes() && getCurrentBytes() >= 1024) {
      evictOldest();
    }
    records.add(record);
    currentBytes += estimateRecordSize(record);
  }

  private void evictOldest() {
    LogRecord record = (LogRecord) records.removeFirst();
    currentBytes -= estimateRecordSize(record);
  }

  // Rough estimate of the memory a record holds, in bytes.
  private int estimateRecordSize(LogRecord record) {
    int bytes = 8;
    bytes += 8;
    bytes += estimateString(record.getMessage());
    bytes += estimateThrowableSize(record.getThrown());
    return bytes;
  }

  private int estimateString(String string) {
    if (string == null) {
      return 0;
    } else {
      // Counts two bytes per character plus fixed overhead; a five-character message with no
      // throwable gives 8 + 8 + (16 + 10 + 12) = 54 bytes.
      return 16 + 2 * string.length() + 12;
    }
  }

  private int estimateThrowableSize(Throwable throwable) {
    if (throwable == null) {
      return 0;
    } else {
      int bytes = estimateSingleThrowable(throwable);
      Throwable cause = throwable.getCause();
      int depth = 0;
      // at most 64 causes are counted
      while (depth < 64 && cause != null) {
        bytes += estimateSingleThrowable(cause);
        cause = cause.getCause();
        ++depth;
      }
      return bytes;
    }
  }

  private int estimateSingleThrowable(Throwable throwable) {
    return estimateString(throwable.getMessage()) + estimateStackTrace(throwable.getStackTrace());
  }

  private int estimateStackTrace(StackTraceElement[] elements) {
    if (elements == null) {
      return 0;
    } else {
      int bytes = 8;
      for (StackTraceElement element : elements) {
        bytes += estimateString(element.getClassName());
        bytes += estimateString(element.getFileName());
        bytes += estimateString(element.getMethodName());
      }
      return bytes;
    }
  }

}
