/*
 * Represents the repository's on-disk format as a single integer kept in a one-line file.
 * readFormat turns a missing file into format 0, and writeToFile deletes the file for 0, so 0
 * means no file. The static current holds the program's format; setCurrent replaces it, and
 * isCurrent compares against it. Ordering uses compareWith, where null sorts below any format.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;
import app.soldevel.IoUtils;
import app.errors.RepoException;

public class RepositoryFormat implements Comparable {

  /**
   * Mutable shared value: setCurrent changes what isCurrent and writeFormat use everywhere.
   */
  public static RepositoryFormat current = ProductInfo.getInstance().getRepositoryFormatObject();

  public static void setCurrent(RepositoryFormat current) {
    RepositoryFormat.current = current;
  }

  public static RepositoryFormat readFormat(File file) throws TranslatorException {
    RepositoryFormat formatMarker;

    try {
      if (!file.isFile()) {
        return new RepositoryFormat(0);
      }

      byte[] buffer = IoUtils.readFileBytes(file);

      // A file holding only "\n" splits into an empty array and gives null here. An empty file
      // gives "", which parseInt rejects. Both cases end in formatError.
      String line = firstLine(new String(buffer));
      if (line == null) {
        // format file has no lines
        throw formatError(null, file);
      }

      // Surrounding whitespace on the first line is trimmed, so "3 \n" reads as 3.
      int format = Integer.parseInt(line.trim());
      formatMarker = new RepositoryFormat(format);
    } catch (RepoException e) {
      throw formatError(e, file);
    } catch (NumberFormatException e) {
      throw formatError(e, file);
    }

    return formatMarker;
  }

  private static String firstLine(String content) {
    String[] lines = content.split("\n");
    if (lines == null || lines.length == 0) {
      return null;
    }

    return lines[0];
  }

  private static TranslatorException formatError(Throwable previous, File file) {
    String message = String.format("Unable to read repository format file '%s': it's content should be a single number.", file);
    if (previous == null) {
      return TranslatorException.createFormatted(message);
    }

    return TranslatorException.wrap(previous, message);
  }


  private final int value;

  public RepositoryFormat(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RepositoryFormat that = (RepositoryFormat) o;

    if (value != that.value) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the value itself as the hash, which matches equals comparing only the value.
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  public void writeToFile(File file) throws TranslatorException {
    // Format 0 is stored by removing the file, which readFormat reads back as 0.
    if (value == 0) {
      try {
        IoUtils.deleteFile(file);
      } catch (RepoException e) {
        throw TranslatorException.createFromCause(e);
      }
    } else {
      // Parent directories are created first, and the value is written with a trailing newline,
      // for example "3\n".
      IoUtils.makeDirectory(file.getParentFile());

      String format = String.valueOf(getValue()) + "\n";
      try {
        IoUtils.writeBytes(file, format.getBytes());
      } catch (RepoException e) {
        throw TranslatorException.createFromCause(e);
      }
    }
  }

  public int compareWith(RepositoryFormat format) {
    if (format == null) {
      // A non-null format always orders after null.
      return 1;
    }

    return this.value - format.value;
  }

  public boolean isCurrent() {
    return current.equals(this);
  }

  public boolean isNewerThan(RepositoryFormat version) {
    // no version is newer
    return false;
  }

  public int compareTo(Object o) {
    return compareWith((RepositoryFormat) o);
  }
}
