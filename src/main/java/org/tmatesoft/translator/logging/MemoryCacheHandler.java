/*
 * Buffers log records in memory, up to an estimated 512 KiB, so they can later be replayed to a
 * console or file handler or written into a zip report. publish, close, replayTo and writeArchive
 * synchronize on the handler, so a replay sees a consistent list.
 */
package org.tmatesoft.translator.logging;

import app.soldevel.IoUtils;

import app.errors.RepoException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MemoryCacheHandler extends Handler {

  public static final String CACHE_DIR_NAME = "cache";
  private static final String CACHE_LOG_NAME = "cached.log";

  private static final int FLAG_ONE = 1;
  private static final int KILOBYTE = 1024;
  private static final int FLAG_TWO = 2;
  private static final int FLAG_FOUR = 4;
  private static final int FLAG_EIGHT = 8;

  private static final int MIN_RECORD_BYTES = FLAG_EIGHT;
  private static final int DEFAULT_CACHE_BYTES = 512 * KILOBYTE;

  private final LogRecordBuffer buffer;

  MemoryCacheHandler(Level level, Formatter formatter) {
    this.buffer = new LogRecordBuffer(DEFAULT_CACHE_BYTES);
    setLevel(level);
    setFormatter(formatter);
    try {
      setEncoding("UTF-8");
    } catch (UnsupportedEncodingException ex) {
    } catch (SecurityException ex) {
    }
  }

  @Override
  public synchronized void publish(LogRecord record) {
    // The handler's own level filters here; ErrorLog sets it to OFF after the file logger takes
    // over, which stops further caching.
    if (isLoggable(record)) {
      buffer.addRecord(record);
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public synchronized void close() {
    buffer.records.clear();
  }

  synchronized void replayTo(Handler handler) {
    // Records are republished in arrival order; the target applies its own level, so a console at
    // WARNING drops replayed INFO records.
    for (LogRecord record : (LinkedList<LogRecord>) buffer.records) {
      handler.publish(record);
    }
  }

  synchronized void writeArchive(File file) {
    OutputStream os = null;
    ZipOutputStream zos = null;
    StreamHandler handler = null;
    try {
      os = IoUtils.openForWriting(file, false);
      zos = new ZipOutputStream(os);
      zos.putNextEntry(new ZipEntry(CACHE_LOG_NAME));
      handler = new StreamHandler(zos, this.getFormatter());
      handler.setEncoding(this.getEncoding());
      // Level ALL writes every cached record; flushing before closeEntry pushes the formatted text
      // into the zip entry before it is closed.
      handler.setLevel(Level.ALL);
      this.replayTo(handler);
      handler.flush();
      zos.closeEntry();
    } catch (RepoException ex) {
    } catch (IOException ex) {
    } finally {
      if (handler != null) {
        handler.close();
      }
      IoUtils.closeQuietly(zos);
      IoUtils.closeQuietly(os);
    }
  }

}
