/*
 * Forwards every attributes file to each wrapped sink in the order given; an exception from one
 * sink skips the sinks after it.
 */
package app.soltato.eol;

import java.io.IOException;

class CompositeSink implements ContentSink {

  private ContentSink[] sinks;

  CompositeSink(ContentSink... sinks) {
    this.sinks = sinks;
  }

  public void accept(String path, byte[] data) throws IOException {
    for (ContentSink sink : this.sinks) {
      sink.accept(path, data);
    }
  }
}
