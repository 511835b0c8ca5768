/*
 * One ref update from hook input: an old object id, a new object id and a ref name on one line.
 * Input can be parsed from a stream, from a string or from a single line. Lines that don't match
 * the pattern, have an invalid id or name a ref that RefNames rejects are skipped. formatList
 * writes entries back in the same three-field line form with resolved ref names. Equality covers
 * all three fields.
 */
package org.tmatesoft.translator.hook;

import app.errors.ConfigException;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import app.repo.ops.RefNames;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;

public class RejectedRef {

  private static final String UTF8_ENCODING = "UTF-8";
  /**
   * Only lowercase hex ids of exactly 40 characters match. The ref name is the rest of the line
   * after the whitespace and may contain spaces.
   */
  private static final Pattern REF_UPDATE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+([0-9a-f]{40})\\s+(.+)$");

  /**
   * Each entry is followed by '\n'. An empty list gives an empty string.
   */
  public static String formatList(List refs) {
    StringBuilder builder = new StringBuilder();
    for (RejectedRef rejectedRef : (List<RejectedRef>) refs) {
      builder.append(rejectedRef.toLine()).append('\n');
    }
    return builder.toString();
  }

  /**
   * A trailing '\r' on a line is removed by the trim in parseLine, so CRLF text parses too.
   */
  public static List parseAll(String text) {
    List result = new ArrayList();
    for (String line : text.split("\n")) {
      RejectedRef ref = parseLine(line);
      if (ref != null) {
        result.add(ref);
      }
    }
    return result;
  }

  /**
   * Reads one byte at a time until end of stream and decodes each finished line as UTF-8. Only
   * lines that end in '\n' are parsed. Bytes after the last newline are never turned into an
   * entry.
   */
  public static List readAll(InputStream stdin) throws TranslatorException {
    ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
    List result = new ArrayList();
    while (true) {
      int ch;
      try {
        ch = stdin.read();
      } catch (IOException e) {
        throw TranslatorException.wrap(e, "Failed to parse hook input");
      }
      if (ch < 0) {
        break;
      }
      if (ch == '\n') {
        String line;
        try {
          line = new String(lineBuffer.toByteArray(), UTF8_ENCODING);
        } catch (UnsupportedEncodingException e) {
          // Falls back to the platform default charset if UTF-8 is reported as unsupported.
          line = new String(lineBuffer.toByteArray());
        }
        RejectedRef rejectedRef = parseLine(line);
        if (rejectedRef != null) {
          result.add(rejectedRef);
        }
        // Clears the buffer so the next line starts empty.
        lineBuffer.reset();
      } else {
        lineBuffer.write(ch & 0xFF);
      }
    }
    return result;
  }

  public static RejectedRef parseLine(String line) {
    // Trimming removes surrounding spaces and a trailing '\r' before the anchored pattern is
    // applied.
    line = line.trim();
    Matcher m = REF_UPDATE_PATTERN.matcher(line);
    if (!m.find()) {
      return null;
    }
    String oldId = m.group(1);
    String newId = m.group(2);
    String refName = m.group(3);
    ObjectId oldObjectId, newObjectId;
    try {
      // An id rejected here is logged, and the line is skipped.
      oldObjectId = ObjectId.fromString(oldId);
      newObjectId = ObjectId.fromString(newId);
    } catch (InvalidObjectIdException e) {
      ErrorLog.getInstance().logException(e);
      return null;
    }
    try {
      return new RejectedRef(RefNames.of(refName).toRef(), ObjectRef.wrap(oldObjectId), ObjectRef.wrap(newObjectId));
    } catch (ConfigException ce) {
      return null;
    }
  }

  private final BranchName ref;
  private final ObjectRef oldId;
  private final ObjectRef newId;

  public RejectedRef(BranchName ref, ObjectRef oldId, ObjectRef newId) {
    this.ref = ref;
    this.oldId = oldId;
    this.newId = newId;
  }

  public BranchName getRef() {
    return ref;
  }

  public ObjectRef getOldId() {
    return oldId;
  }

  public ObjectRef getNewId() {
    return newId;
  }

  /**
   * Two entries are equal only when the ref and both object ids are all equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RejectedRef that = (RejectedRef) o;
    return newId.equals(that.newId) && oldId.equals(that.oldId) && ref.equals(that.ref);
  }

  @Override
  public int hashCode() {
    // Combines the three hashes with the factor 31, using the same fields as equals.
    int result = ref.hashCode();
    result = 31 * result + oldId.hashCode();
    result = 31 * result + newId.hashCode();
    return result;
  }

  /**
   * Format: "oldId newId ref"
   */
  public String toLine() {
    // Writes the ref through resolve(), which toString does not do. This is the form formatList
    // emits.
    return oldId + " " + newId + " " + ref.resolve();
  }

  /**
   * Format: "oldId newId ref"
   */
  @Override
  public String toString() {
    return oldId + " " + newId + " " + ref;
  }
}
