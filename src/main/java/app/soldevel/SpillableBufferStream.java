/*
 * Reads a spilled SpillableBuffer as one stream. position counts bytes taken from the buffer's
 * array, and once the array's limit is reached, reads go to a stream over the buffer's temp file
 * that is opened on first use. It reads the buffer's package-private size, buffer and tempFile
 * fields directly, so it shares that buffer's state.
 */
package app.soldevel;

import app.errors.RepoException;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the in-memory part of a spilled buffer first, then continues with its temp file.
 */
class SpillableBufferStream extends InputStream {

  SpillableBufferStream(SpillableBuffer buffer, boolean disposeOnClose) {
    this.buffer = buffer;
    this.disposeOnClose = disposeOnClose;
    position = 0;
    stream = null;
  }

  @Override
  public int read() throws IOException {
    final byte[] buf = new byte[1];
    if (read(buf, 0, 1) == -1)
      return -1;
    return buf[0] & 0xff;
  }

  @Override
  public int read(byte[] buf, final int pos, final int len) throws IOException {
    if (len == 0)
      return 0;
    final int mem = Math.min(len, remainingInMemory());
    final int nMem = len - mem;
    final long bytesRead = readFromMemory(buf, pos, mem);
    final long bytesReadFromFile = readFromFile(buf, pos + mem, nMem);
    if (bytesReadFromFile == -1) {
      return (bytesRead <= 0) ? -1 : (int) bytesRead;
    }
    else {
      return (int) (bytesRead + bytesReadFromFile);
    }
  }

  @Override
  public void close() throws IOException {
    IoUtils.closeQuietly((Closeable) stream);
    if (disposeOnClose)
      try {
        buffer.dispose();
      }
      catch (RepoException ex) {
        throw new IOException(ex.getMessage());
      }
  }

  private int readFromFile(byte[] buf, final int pos, final int len) throws IOException {
    if (len == 0)
      return 0;
    if (buffer.isInMemory())
      return -1;
    final InputStream s = getFileStream();
    return readFrom(s, buf, pos, len);
  }

  private int readFrom(InputStream s, byte[] buf, final int pos, final int len) throws IOException {
    return s.read(buf, pos, len);
  }

  private InputStream getFileStream() throws FileNotFoundException {
    if (stream == null) {
      Check.requireNonNull(buffer.tempFile);
      stream = new BufferedInputStream(new FileInputStream(buffer.tempFile));
    }
    return stream;
  }

  /**
   * position stays within MEMORY_LIMIT, so an int is enough.
   */
  private long readFromMemory(byte[] buf, final int pos, final int len) {
    System.arraycopy(buffer.buffer, position, buf, pos, len);
    position += len;
    return len;
  }

  private int remainingInMemory() {
    return getBufferLimit() - position;
  }

  /**
   * Once spilled, the whole array holds data, so the limit is the array length rather than size.
   */
  private int getBufferLimit() {
    if (buffer.isInMemory()) {
      return (int) buffer.size;
    }
    else {
      return SpillableBuffer.MEMORY_LIMIT;
    }
  }

  final SpillableBuffer buffer;
  private final boolean disposeOnClose;

  private int position;
  private InputStream stream;
}
