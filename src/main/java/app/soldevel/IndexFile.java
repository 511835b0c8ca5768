/*
 * Random-access reader and writer for a file of fixed 24-byte records. Callers position with
 * seekRecord, at the start of a record for its offset, or seekSha1, 4 bytes in for its id, and
 * then read or write that field. Each read or write moves the file pointer on, so after seekRecord
 * the offset and then the id of the same record can be read in turn. count is the number of whole
 * records, less any trailing records whose id equals ObjectRef.zero().
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * File of fixed-size records: a 4-byte offset followed by a 20-byte object id.
 */
public class IndexFile {

  /**
   * A missing file gives an instance with no file and a count of 0 rather than an error.
   */
  public static IndexFile open(File file) throws RepoException {
    return new IndexFile(file, true);
  }

  public static IndexFile openForWriting(File file) throws RepoException {
    return new IndexFile(file, false);
  }

  /**
   * The count must be known before trimTrailingEmpty can seek to the last record.
   */
  private IndexFile(File file, boolean readOnly) throws RepoException {
    this.file = openFile(file, readOnly);
    try {
      updateCount();
      trimTrailingEmpty();
    }
    catch (RepoException ex) {
      close();
    }
  }

  public long getCount() {
    return count;
  }

  public void close() throws RepoException {
    if (file == null)
      return;
    try {
      file.close();
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  /**
   * Byte offset is 24 × record. For example, record 3 starts at byte 72, and seekSha1(3) goes to
   * byte 76.
   */
  public void seekRecord(long record) throws RepoException {
    try {
      file.seek(RECORD_SIZE * record);
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  public void seekSha1(long record) throws RepoException {
    try {
      file.seek(RECORD_SIZE * record+ 4);
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  /**
   * Counts only whole records: a length of 50 gives 2, and the 2 extra bytes are ignored. Calling
   * this again recomputes from the length and undoes any trimming.
   */
  public void updateCount() throws RepoException {
    if (file == null) {
      count = 0;
      return;
    }

    try {
      count = file.length() / RECORD_SIZE;
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  public ObjectRef readSha1() throws RepoException {
    final byte[] raw = new byte[20];
    try {
      file.readFully(raw, 0, 20);
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
    return ObjectRef.fromRaw(raw);
  }

  /**
   * RandomAccessFile.readInt reads a signed big-endian 4-byte value, which is widened to long
   * here.
   */
  public long readOffset() throws RepoException {
    try {
      return file.readInt();
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  public void writeSha1(ObjectRef id) throws RepoException {
    final byte[] raw = new byte[20];
    id.copyRawTo(raw, 0);
    try {
      file.write(raw);
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  /**
   * The cast keeps only the low 32 bits, so offsets outside the int range are not stored
   * faithfully.
   */
  public void writeOffset(long offset) throws RepoException {
    try {
      file.writeInt((int) offset);
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  /**
   * Example: with 5 records where records 4 and 3 have zero ids, the count drops to 3 when record
   * 2's id is non-zero. The loop stops at a count of 1, and the file itself is never shortened.
   */
  private void trimTrailingEmpty() throws RepoException {
    if (file == null)
      return;
    if (count == 0)
      return;

    seekSha1(count - 1);
    for (ObjectRef id = readSha1(); id.equals(ObjectRef.zero()) && count > 1; id = readSha1()) {
      count--;
      seekSha1(count - 1);
    }
  }

  private RandomAccessFile openFile(File file, boolean readOnly) throws RepoException {
    try {
      if (readOnly && !file.exists())
        return null;
      return readOnly ? SVNFileUtil.openRAFileForReading(file) : SVNFileUtil.openRAFileForWriting(file, false);
    }
    catch (SVNException ex) {
      throw RepoException.wrap(ex);
    }
  }

  private final static int RECORD_SIZE = 24;

  private final RandomAccessFile file;

  private long count;
}
