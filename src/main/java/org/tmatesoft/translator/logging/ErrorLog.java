/*
 * Per-thread facade over a java.util.logging Logger that feeds up to three handlers kept in a
 * name-keyed map: an in-memory cache installed at construction, and optional console and file
 * handlers. initConsoleLogger and initFileLogger replay the cache into the new handler, so records
 * written before that handler existed are not lost; initFileLogger can also stop or drop the
 * cache. Every public logging method funnels into log at INFO, which builds the text with
 * String.format. The same instance later builds zip reports from the file logs or from the cache.
 */
package org.tmatesoft.translator.logging;

import app.soldevel.Check;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.ProductInfo;

public class ErrorLog {

  private static final byte[] EMPTY_BYTES = new byte[]{};

  private static final String TIMESTAMP_PATTERN = "yyyyMMdd-HHmmss";

  private static final String DEFAULT_NAME = "subgit";

  /**
   * Holds the current ErrorLog per thread; a thread created after its parent has one inherits the
   * same object, while a thread with none gets a fresh instance from getInstance.
   */
  private static final InheritableThreadLocal current = new InheritableThreadLocal();

  static {
    // Runs at class load, so Check and SVNKit debug output from then on is routed through
    // DebugLogAdapter into this log.
    Check.setLogger(DebugLogAdapter.getInstance());
    SVNDebugLog.setDefaultLog(DebugLogAdapter.getInstance());
  }

  public static synchronized void initialize(String logName) {
    ErrorLog previous = getInstance();
    ErrorLog next = new ErrorLog(logName);
    // Logger.getLogger returns one shared object per name, so with an unchanged name both
    // instances drive the same Logger; the old instance's handlers are detached so records are not
    // written twice, which drops the old cache but keeps the new instance's fresh one.
    if (next.getLogger() == previous.getLogger()) {
      Iterator old = previous.handlers.values().iterator();
      while (old.hasNext()) {
        next.getLogger().removeHandler((Handler) old.next());
      }
    }
    ConsoleLogHandler console = previous.getConsoleHandler();
    if (console != null) {
      next.setConsoleHandler(console);
    }
    FileLogHandler file = previous.getFileHandler();
    if (file != null) {
      next.setFileHandler(file);
    }
    setInstance(next);
  }

  public static synchronized void initConsoleLogger(String logName, Level level) {
    if (level == null) {
      level = Level.OFF;
    }
    if (logName == null) {
      logName = DEFAULT_NAME;
    }
    ErrorLog logger = getInstance();
    LogFormatter formatter = new LogFormatter(logName);
    ConsoleLogHandler console = new ConsoleLogHandler(level, formatter);
    logger.setConsoleHandler(console);
    MemoryCacheHandler cache = logger.getCacheHandler();
    if (cache != null) {
      // Replays records cached since startup, so messages logged before the console existed still
      // appear, filtered by the console's level.
      cache.replayTo(console);
    }
    logger.logInfo("Initialized console logger.");
    logger.logInfo(ProductInfo.getInstance().getFullDescription());
  }

  public static synchronized void initFileLogger(String logName, File logDir, Level level, boolean detachCache, boolean rotate) {
    if (level == null) {
      level = Level.OFF;
    }
    if (logName == null) {
      logName = DEFAULT_NAME;
    }
    ErrorLog logger = getInstance();
    LogFormatter formatter = new LogFormatter(logName);
    FileLogHandler file = new FileLogHandler(logName, logDir, level, formatter, rotate);
    logger.setFileHandler(file);
    MemoryCacheHandler cache = logger.getCacheHandler();
    if (cache != null) {
      // After the replay the cache is set to OFF so it stops collecting; with detachCache it is
      // also emptied and removed, leaving reports to the file logs alone.
      cache.replayTo(file);
      cache.setLevel(Level.OFF);
      if (detachCache) {
        cache.close();
        logger.clearCacheHandler();
      }
    }
    logger.logFormatted("Initialized file logger, logs directory is: '%s'.", logDir);
    logger.logInfo(ProductInfo.getInstance().getFullDescription());
  }

  public static synchronized void closeFileLogs() {
    getInstance().closeFileHandler();
  }

  public static synchronized ErrorLog getInstance() {
    Object instance = current.get();
    if (instance == null) {
      instance = new ErrorLog(null);
      current.set(instance);
    }
    return (ErrorLog) instance;
  }

  public static synchronized void setInstance(ErrorLog logger) {
    current.set(logger);
  }

  private final Logger logger;
  private final Map handlers;

  private ErrorLog(String logName) {
    if (logName == null) {
      logName = DEFAULT_NAME;
    }
    this.logger = Logger.getLogger(logName);
    // Keeps records away from the root logger's handlers; the logger level ALL leaves filtering to
    // each handler's own level.
    this.logger.setUseParentHandlers(false);
    this.logger.setLevel(Level.ALL);
    handlers = new HashMap();
    LogFormatter formatter = new LogFormatter(logName);
    setCacheHandler(new MemoryCacheHandler(Level.ALL, formatter));
    logInfo("Initialized memory cache logger.");
    logInfo(ProductInfo.getInstance().getFullDescription());
  }

  private Logger getLogger() {
    return logger;
  }

  private MemoryCacheHandler getCacheHandler() {
    return (MemoryCacheHandler) handlers.get(MemoryCacheHandler.CACHE_DIR_NAME);
  }

  private void setCacheHandler(MemoryCacheHandler handler) {
    replaceHandler(MemoryCacheHandler.CACHE_DIR_NAME, handler);
  }

  private void clearCacheHandler() {
    setCacheHandler(null);
  }

  private ConsoleLogHandler getConsoleHandler() {
    return (ConsoleLogHandler) handlers.get("console");
  }

  private void setConsoleHandler(ConsoleLogHandler handler) {
    replaceHandler("console", handler);
  }

  private FileLogHandler getFileHandler() {
    return (FileLogHandler) handlers.get(FileLogHandler.FILE_TYPE_NAME);
  }

  private void setFileHandler(FileLogHandler handler) {
    FileLogHandler previous = getFileHandler();
    if (previous != null) {
      previous.close();
    }
    replaceHandler(FileLogHandler.FILE_TYPE_NAME, handler);
  }

  private Handler replaceHandler(String name, Handler handler) {
    // Map.put returns the handler stored under the name before, which is detached from the logger;
    // with a null handler the entry is removed so the getter returns null.
    Handler previous = (Handler) this.handlers.put(name, handler);
    getLogger().removeHandler(previous);
    if (handler != null) {
      getLogger().addHandler(handler);
    } else {
      this.handlers.remove(name);
    }
    return handler;
  }

  public File getLogDirectory() {
    FileLogHandler fileHandler = getInstance().getFileHandler();
    if (fileHandler == null) {
      return null;
    } else {
      return fileHandler.getLogDir();
    }
  }

  public void logException(Throwable error) {
    logExceptionWithMessage(error, error.getMessage());
  }

  public void logExceptionWithMessage(Throwable error, String message) {
    // A throwable without a message is logged with empty text, but the record still carries the
    // throwable, so the formatter prints its stack trace.
    if (message == null) {
      logThrowable(error, null, new Object[]{EMPTY_BYTES});
    } else {
      logThrowable(error, "%s", new Object[]{message});
    }
  }

  public void logInfo(String message) {
    logFormatted("%s", new Object[]{message});
  }

  public void logFormatted(String format, Object... args) {
    logThrowable(null, format, args);
  }

  public void logThrowable(Throwable error, String format, Object... args) {
    log(Level.INFO, error, format, args);
  }

  protected void log(Level level, Throwable error, String format, Object... args) {
    if (getLogger().isLoggable(level)) {
      String message;
      if (format == null) {
        message = "";
      } else {
        try {
          message = String.format(format, args);
        } catch (Throwable ex) {
          // A bad format is logged as its own INFO record with a null format, which yields an
          // empty message and cannot fail again; then the raw format and the arguments are used,
          // so format "%d" with argument "x" gives "%d [x]".
          log(Level.INFO, ex, null);
          message = format + " " + Arrays.toString(args);
        }
      }
      getLogger().log(level, message, error);
    }
  }

  public void logSystemProperties() {
    // Pads every key to the longest key's length so the values line up; with keys "os.name" and
    // "java.home" the shorter one gets two spaces before " : ".
    int width = 0;
    Iterator keys = System.getProperties().keySet().iterator();
    while (keys.hasNext()) {
      Object key = keys.next();
      width = Math.max(width, String.valueOf(key).length());
    }
    StringBuilder message = new StringBuilder();
    message.append("System properties:\n");
    Iterator entries = System.getProperties().entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry) entries.next();
      String key = String.valueOf(entry.getKey());
      Object value = entry.getValue();
      message.append(key);
      for (int i = 0; i < width - key.length(); ++i) {
        message.append(' ');
      }
      message.append(" : ").append(value).append('\n');
    }
    logInfo(message.toString());
  }

  private File newReportFile(File baseDir, String extraName) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_PATTERN);
    String timestamp = dateFormat.format(new Date());
    if (extraName == null) {
      extraName = "bug";
    }
    // Name is readable product name, extra name ("bug" when null) and local time as
    // yyyyMMdd-HHmmss, joined by dashes with a .zip suffix.
    String fileName = String.format("%s-%s-%s.zip", ProductInfo.getInstance().getReadableName(), extraName, timestamp);
    return new File(baseDir, fileName);
  }

  public File createReport(File destinationDir, String extraName) {
    File result = newReportFile(destinationDir, extraName);
    File baseDir = result.getParentFile();
    if (baseDir != null) {
      // Existence is checked after mkdirs because mkdirs also reports false for a directory that
      // already exists; null means it could not be created.
      baseDir.mkdirs();
      if (!baseDir.exists()) {
        return null;
      }
    }
    FileLogHandler fileHande = getFileHandler();
    // File logs are preferred; the cache is archived only when no file handler is set, and with
    // neither the returned file is never written.
    if (fileHande != null) {
      fileHande.zipLogs(result);
    } else {
      MemoryCacheHandler cacheHandler = getCacheHandler();
      if (cacheHandler != null) {
        cacheHandler.writeArchive(result);
      }
    }
    return result;
  }

  public void clearFileLogs() {
    FileLogHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.deleteLogFiles();
    }
  }

  private void closeFileHandler() {
    FileLogHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.close();
    }
    setFileHandler(null);
  }

  private void closeCacheHandler() {
    MemoryCacheHandler cacheHandler = getCacheHandler();
    if (cacheHandler != null) {
      cacheHandler.close();
    }
  }

  public void shutdown() {
    closeFileHandler();
    closeCacheHandler();
  }

}
