/*
 * Input stream that rewrites line endings on the fly by wrapping SVNKit's translator stream,
 * targeting LF when asked for LF and CRLF for every other value, UNDEF included. All reads and
 * close go to the translator.
 */
package app.soltato.eol;

import eol.attributes.EolAttributeValue;

import java.io.IOException;
import java.io.InputStream;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.internal.wc.admin.SVNTranslatorInputStream;

public class EolConvertingStream extends InputStream {

  private final SVNTranslatorInputStream translator;

  public EolConvertingStream(InputStream wrapped, EolAttributeValue eol) {
    this.translator = new SVNTranslatorInputStream(wrapped, (eol == EolAttributeValue.LF ? SVNProperty.EOL_LF_BYTES : SVNProperty.EOL_CRLF_BYTES), true, null, true);
  }

  @Override
  public int read() throws IOException {
    return translator.read();
  }

  @Override
  public int read(byte[] b) throws IOException {
    return translator.read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return translator.read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    translator.close();
  }
}
