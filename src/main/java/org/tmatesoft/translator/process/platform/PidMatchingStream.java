/*
 * Collects the bytes a child process writes and reports whether a given pid appears among them as
 * a separate token.
 */
package org.tmatesoft.translator.process.platform;

import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PidMatchingStream extends OutputStream {
  private final int pid;
  private StringBuilder output = new StringBuilder();

  PidMatchingStream(final int pid) {
    this.pid = pid;
  }

  @Override
  public void write(int b) {
    output.append((char) (b & 255));
  }

  public boolean containsPid() {
    // For pid 42 this matches " 42\n" but not "142\n". MULTILINE lets ^ match after each newline,
    // and a trailing whitespace character is required.
    String pattern = "(^|\\s)" + String.valueOf(pid) + "\\s";
    Matcher matcher = Pattern.compile(pattern, Pattern.MULTILINE).matcher(output);
    return matcher.find();
  }

  @Override
  public String toString() {
    return output.toString();
  }
}
