/*
 * Receives the raw bytes of an attributes file, keyed by the directory that holds it.
 */
package app.soltato.eol;

import java.io.IOException;

interface ContentSink {
  void accept(String directory, byte[] data) throws IOException;
}
