package app.soltato.eol;

import java.security.MessageDigest;

import org.eclipse.jgit.lib.Constants;

/**
 * Simple {@link ContentSink} which computes a {@link java.security.MessageDigest}
 * over all input data.
 */
class DigestSink implements ContentSink {

  /**
   * The digest covers data bytes only, not paths, so renaming a .gitattributes without changing
   * its bytes keeps the same digest.
   */
  final MessageDigest digest = Constants.newMessageDigest();

  DigestSink() {
    this.digest.reset();
  }

  public void accept(String path, byte[] data) {
    this.digest.update(data);
  }

  public byte[] computeDigest() {
    return this.digest.digest();
  }
}
