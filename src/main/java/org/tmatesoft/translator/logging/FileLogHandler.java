/*
 * Handler that writes records into a directory through a wrapped JRE FileHandler, either rotating
 * or as one growing file, and later lists those files for zipping into a report or for deletion.
 * The constructor picks the directory, level and formatter, and builds the FileHandler only if the
 * directory is writable; otherwise publish, flush and close do nothing. To learn which files are
 * its own, it first reads them out of the FileHandler by reflection, then falls back to diffing
 * the directory listing around creation, and finally to scanning the directory by name.
 */
package org.tmatesoft.translator.logging;

import app.soldevel.IoUtils;

import app.errors.RepoException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.ProductInfo;

public class FileLogHandler extends Handler {

  public static final String FILE_TYPE_NAME = "file";

  private static final String LOG_FILE_PATTERN = "%s/%s.%%g.log";
  /**
   * With rotation the JRE FileHandler keeps at most three files of about 20 MiB (20971520 bytes)
   * each.
   */
  private static final int FILE_SIZE_LIMIT = 20 * 1024 * 1024;
  private static final int FILE_COUNT = 3;

  private final String logName;
  private final File logDir;

  private final FileHandler fileHandler;

  private Collection legacyFiles;

  public FileLogHandler(String logName, File logDir, Level level, Formatter formatter, boolean rotate) {
    this.logName = logName;
    if (logDir == null) {
      // Without a directory the logs go to .<readable product name>/logs under the user's home.
      this.logDir = defaultLogDir();
    } else {
      this.logDir = logDir;
    }
    if (level == null) {
      setLevel(Level.INFO);
    } else {
      setLevel(level);
    }
    if (formatter == null) {
      setFormatter(new LogFormatter(logName));
    } else {
      setFormatter(formatter);
    }
    try {
      setEncoding("UTF-8");
    } catch (UnsupportedEncodingException ex) {
    } catch (SecurityException ex) {
    }
    this.logDir.mkdirs();
    if (FileUtils.isWritableDirectory(this.logDir)) {
      fileHandler = createFileHandler(rotate);
    } else {
      fileHandler = null;
    }
  }

  public File getLogDir() {
    return logDir;
  }

  private File defaultLogDir() {
    String productName = ProductInfo.getInstance().getReadableName();
    File home = new File(System.getProperty("user.home"), "." + productName);
    return new File(home, "logs");
  }

  private FileHandler createFileHandler(boolean rotate) {
    // Snapshot of the directory before the FileHandler creates its files, compared against in the
    // finally block.
    Set existingFiles = listFiles(logDir);
    try {
      // The pattern becomes <absolute dir>/<logName>.%g.log, where FileHandler replaces %g with
      // the generation, giving name.0.log, name.1.log and name.2.log when rotating.
      String pattern = String.format(LOG_FILE_PATTERN, logDir.getAbsolutePath(), logName);
      FileHandler fileHandler;
      if (rotate) {
        fileHandler = new FileHandler(pattern, FILE_SIZE_LIMIT, FILE_COUNT, true);
      } else {
        // A limit of 0 means no size limit, so without rotation one file grows indefinitely; the
        // last argument appends to an existing file instead of truncating it.
        fileHandler = new FileHandler(pattern, 0, 1, true);
      }
      // Records passed to publish are filtered and formatted only by the wrapped handler, so it
      // must carry this handler's encoding, formatter and level.
      fileHandler.setEncoding(getEncoding());
      fileHandler.setFormatter(getFormatter());
      fileHandler.setLevel(getLevel());
      legacyFiles = detectLegacyFiles(fileHandler);
      return fileHandler;
    } catch (SecurityException e) {
      reportError(e);
      return null;
    } catch (IOException e) {
      reportError(e);
      return null;
    } finally {
      // fall back to the log files that appeared while the handler was being created
      if (legacyFiles == null) {
        Set currentFiles = listFiles(logDir);
        // Only new files matching isLogFile count; if the FileHandler appended to a file that
        // already existed, the diff is empty, legacyFiles stays null and collectLogFiles scans by
        // name instead.
        Collection diff = new HashSet();
        for (Iterator i = currentFiles.iterator(); i.hasNext(); ) {
          File file = (File) i.next();
          if (isLogFile(file)) {
            if (!existingFiles.contains(file)) {
              diff.add(file);
            }
          }
        }
        if (!diff.isEmpty()) {
          legacyFiles = diff;
        }
      }
    }
  }

  private void reportError(Throwable error) {
    String message = ConsoleReporter.formatCauseChain(error);
    System.err.println(String.format("Cannot create log handler: %s", message));
  }

  // Reads the private "files" field of the JRE FileHandler to find the log file it writes to.
  private Collection detectLegacyFiles(FileHandler fileHandler) {
    Field field = null;
    Field[] fields = FileHandler.class.getDeclaredFields();
    // Scans the declared fields for one named files; if the JRE names it differently, detection
    // gives up and returns null.
    for (int i = 0; i < fields.length; i++) {
      Field candidate = fields[i];
      if ("files".equals(candidate.getName())) {
        field = candidate;
      }
    }
    if (field == null) {
      System.err.println("Failed to detect log file.\nPlease ensure you run the program under Sun/Oracle JRE");
      return null;
    }
    try {
      field.setAccessible(true);
      Object value = field.get(fileHandler);
      if (value == null || !value.getClass().isArray()) {
        System.err.println("Failed to detect log file: invalid logger instance");
        return null;
      }
      try {
        if (0 < Array.getLength(value)) {
          Collection files = new HashSet();
          for (int i = 0; i < Array.getLength(value); ++i) {
            files.add((File) Array.get(value, i));
          }
          // An empty array yields null rather than an empty collection, so callers fall back to
          // scanning the directory.
          return files.isEmpty() ? null : files;
        } else {
          return null;
        }
      } catch (IllegalArgumentException e) {
        System.err.println("Failed to detect log file: " + e.getMessage());
        return null;
      } catch (ArrayIndexOutOfBoundsException e) {
        String message = e.getMessage();
        if (message == null) {
          message = "log files are not initialized";
        }
        System.err.println("Failed to detect log file: " + message);
        return null;
      }
    } catch (IllegalAccessException e) {
      String message = e.getMessage();
      if (message == null) {
        message = "illegal access to log file field";
      }
      System.err.println("Failed to detect log file: " + message);
      return null;
    } catch (RuntimeException e) {
      // Java 9 and later refuse the access in setAccessible itself, unless java.logging is opened
      // to this code (--add-opens java.logging/java.util.logging=ALL-UNNAMED).
      System.err.println("Failed to detect log file: " + e.getMessage());
      return null;
    }
  }

  private Set listFiles(File directory) {
    Set set = new HashSet();
    // listFiles returns null for a missing or unreadable directory, which gives an empty set here.
    File[] files = directory.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isFile()) {
          set.add(file);
        }
      }
    }
    return set;
  }

  private boolean isLogFile(File file) {
    if (file == null || !file.isFile()) {
      return false;
    } else {
      String name = file.getName();
      // Matching is by prefix and suffix, so name.0.log counts but the FileHandler's lock file
      // name.0.log.lck does not; another log whose name merely starts with logName also matches.
      return name.startsWith(logName) && name.endsWith(".log");
    }
  }

  Collection collectLogFiles() {
    if (legacyFiles != null) {
      return legacyFiles;
    } else {
      Collection files = new HashSet();
      File[] children = logDir.listFiles();
      for (int i = 0; children != null && i < children.length; i++) {
        File file = children[i];
        if (isLogFile(file)) {
          files.add(file);
        }
      }
      return files;
    }
  }

  public void deleteLogFiles() {
    // Closing first releases the FileHandler's open files and lock before deletion; files that
    // cannot be deleted are skipped silently.
    close();
    Iterator i = collectLogFiles().iterator();
    while (i.hasNext()) {
      File file = (File) i.next();
      try {
        IoUtils.deleteFile(file);
      } catch (RepoException ex) {
      }
    }
  }

  void zipLogs(File zipFile) {
    Collection files = collectLogFiles();
    OutputStream os = null;
    ZipOutputStream zos = null;
    try {
      os = IoUtils.openForWriting(zipFile, false);
      zos = new ZipOutputStream(os);
      byte[] buffer = new byte[10 * 1024];
      for (Iterator i = files.iterator(); i.hasNext(); ) {
        File logFile = (File) i.next();
          // Each log is stored under its bare file name; any read or write error ends the archive
          // silently, and the finally block closes the zip stream before the file stream.
          zos.putNextEntry(new ZipEntry(logFile.getName()));
          InputStream is = null;
          try {
            is = IoUtils.openForReading(logFile);
            int count;
            while (0 <= (count = is.read(buffer))) {
              zos.write(buffer, 0, count);
            }
          } finally {
            IoUtils.closeQuietly((Closeable) is);
          }
          zos.closeEntry();
      }
    } catch (RepoException ex) {
    } catch (IOException ex) {
    } finally {
      IoUtils.closeQuietly(zos);
      IoUtils.closeQuietly(os);
    }
  }

  @Override
  public void publish(LogRecord record) {
    if (fileHandler != null) {
      fileHandler.publish(record);
    }
  }

  @Override
  public void flush() {
    if (fileHandler != null) {
      fileHandler.flush();
    }
  }

  @Override
  public void close() {
    if (fileHandler != null) {
      fileHandler.close();
    }
  }

}
