/*
 * Round-trips paths through PercentPathCodec with a Latin-1 charset and with a null charset.
 */
package app.svn.pathencoding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PercentPathCodecTest {

  @Test
  public void controlAndUnencodableCharactersAreEscapedAndComeBack() throws Exception {
    PercentPathCodec latin1 = new PercentPathCodec("ISO-8859-1");
    String path = "dir/\u00fcber\u0436\tx%y.txt";
    byte[] encoded = latin1.encode(path);
    // ü fits Latin-1 and stays one byte; ж does not, so it becomes % and its UTF-8 bytes in hex;
    // the tab becomes %0009; the literal % in x%y is left alone yet decodes back.
    assertEquals("dir/\u00fcber%d0b6%0009x%y.txt", new String(encoded, "ISO-8859-1"));
    assertEquals(path, latin1.decode(encoded));
  }

  @Test
  public void plainUtf8PathsAreStoredAsTheirBytes() throws Exception {
    PercentPathCodec utf8 = new PercentPathCodec(null);
    String path = "trunk/\u00fcber \u0436.txt";
    assertEquals(path, new String(utf8.encode(path), "UTF-8"));
    assertEquals(path, utf8.decode(path.getBytes("UTF-8")));
  }

  @Test
  public void supplementaryCharactersSurviveEncodingAndDecoding() throws Exception {
    String path = "trunk/a\ud83d\ude00b.txt";
    PercentPathCodec utf8 = new PercentPathCodec(null);
    assertEquals(path, new String(utf8.encode(path), "UTF-8"));
    PercentPathCodec latin1 = new PercentPathCodec("ISO-8859-1");
    byte[] encoded = latin1.encode(path);
    // The surrogate pair is one character, escaped as its four UTF-8 bytes in one % run.
    assertEquals("trunk/a%f09f9880b.txt", new String(encoded, "ISO-8859-1"));
    assertEquals(path, latin1.decode(encoded));
  }
}
