/*
 * An output stream that fills an in-memory array first and sends every later byte to a temporary
 * file, keeping the running total in size. After writing, openStream returns a plain array stream
 * if everything fit, or else a SpillableBufferStream that reads the array and then the file.
 * dispose drops the array, closes the file stream and deletes the temp file; after that,
 * openStream and toByteArray throw.
 */
package app.soldevel;

import app.errors.RepoException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps up to MEMORY_LIMIT bytes in memory; anything written beyond that goes to a temp file.
 */
public class SpillableBuffer extends OutputStream {

  /**
   * 1 << 20 is 1,048,576 bytes. The constructor allocates an array of this full size up front.
   */
  public static final int MEMORY_LIMIT = 1 << 20;

  /**
   * Counts bytes in memory and in the file together.
   */
  long size;
  byte[] buffer;
  File tempFile;
  private OutputStream spillStream;

  public SpillableBuffer() {
    buffer = new byte[MEMORY_LIMIT];
    size = 0;
    tempFile = null;
    spillStream = null;
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) (b & 0xff) }, 0, 1);
  }


  @Override
  public void write(byte[] buf, final int pos, final int len) throws IOException {
    if (len == 0)
      return;
    final int mem = Math.min(remainingMemory(), len);
    final int nMem = len - mem;
    writeToMemory(buf, pos, mem);
    writeBytes(buf, pos + mem, nMem);
  }

  /**
   * Closing flushes and releases only the buffered file stream. It must happen before spilled data
   * is read through openStream, and the array and temp file stay in place.
   */
  @Override
  public void close() {
    IoUtils.closeQuietly(spillStream);
    spillStream = null;
  }

  /**
   * Returns the whole backing array, which is always MEMORY_LIMIT long; only the first getSize()
   * bytes are data.
   */
  public byte[] toByteArray() throws RepoException {
    Check.checkWithMessage(isInMemory(), "This method should be only called if all the data is in the memory");
    checkNotDisposed();
    return buffer;
  }

  public long getSize() {
    return size;
  }

  /**
   * Exactly MEMORY_LIMIT bytes still counts as in memory, because the file is opened only for
   * bytes beyond the limit.
   */
  public boolean isInMemory() {
    return size <= MEMORY_LIMIT;
  }

  /**
   * disposeOnClose applies only to the file-backed stream; the array stream ignores it.
   */
  public InputStream openStream(boolean disposeOnClose) throws RepoException {
    checkNotDisposed();
    if (isInMemory()) {
      return new ByteArrayInputStream(buffer, 0, (int) size);
    }
    else {
      return new SpillableBufferStream(this, disposeOnClose);
    }
  }

  public void dispose() throws RepoException {
    releaseBuffer();
    closeSpill();
    deleteTempFile();
  }

  private void writeBytes(byte[] buf, final int pos, final int len) throws IOException {
    if (len == 0)
      return;
    writeTo(getSpillStream(), buf, pos, len);
  }

  private void writeTo(OutputStream s, byte[] buf, final int pos, final int len) throws IOException {
    s.write(buf, pos, len);
    size += len;
  }

  private OutputStream getSpillStream() throws IOException {
    if (spillStream == null) {
      File tf = getTempFile();
      spillStream = new BufferedOutputStream(new FileOutputStream(tf));
    }
    return spillStream;
  }

  private File getTempFile() throws IOException {
    if (tempFile == null) {
      tempFile = createTempFile();
    }
    return tempFile;
  }

  private File createTempFile() throws IOException {
    try {
      return IoUtils.createTempFile();
    }
    catch (RepoException ex) {
      throw new IOException("Unable to a create temp file: " + ex.getMessage());
    }
  }

  /**
   * Returns 0 once the limit is reached. The int cast is exact because the difference never
   * exceeds MEMORY_LIMIT.
   */
  private int remainingMemory() {
    if (size < MEMORY_LIMIT) {
      return (int) (MEMORY_LIMIT - size);
    }
    return 0;
  }

  private void writeToMemory(byte[] buf, int pos, int len) {
    if (len == 0)
      return;
    System.arraycopy(buf, pos, buffer, (int)size, len);
    size += len;
  }

  private void closeSpill() throws RepoException {
    close();
  }

  private void deleteTempFile() throws RepoException {
    if (tempFile != null) {
      IoUtils.deleteFile(tempFile);
      tempFile = null;
    }
  }

  private void checkNotDisposed() throws RepoException {
    if (isDisposed())
      throw new RepoException("Buffer is already disposed, the data is not available anymore");
  }

  private boolean isDisposed() {
    return buffer == null;
  }

  private void releaseBuffer() {
    buffer = null;
  }

}
