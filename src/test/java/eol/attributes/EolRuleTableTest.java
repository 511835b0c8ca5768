/*
 * Checks the default table that maps svn:eol-style and svn:mime-type to Git text and eol
 * attributes and back, and the svneol attribute that keeps pairs with no Git rule.
 */
package eol.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EolRuleTableTest {

  private final EolRuleTable table = EolRuleTable.getDefault();

  @Test
  public void svnEolStyleAndMimeTypeGiveTheGitTextAndEolAttributes() {
    // Only LF and CRLF on a non-binary file get an explicit eol; native gives text=auto alone,
    // while a binary MIME type, CR or no style give -text.
    assertRule(EolStyle.NATIVE, MimeTypeValue.UNSET, "text=auto", null);
    assertRule(EolStyle.LF, MimeTypeValue.UNSET, "text", "eol=lf");
    assertRule(EolStyle.CRLF, MimeTypeValue.TEXT, "text", "eol=crlf");
    assertRule(EolStyle.CRLF, MimeTypeValue.BINARY, "-text", null);
    assertRule(EolStyle.CR, MimeTypeValue.TEXT, "-text", null);
    assertRule(EolStyle.UNSET, MimeTypeValue.UNSET, "-text", null);
  }

  @Test
  public void gitAttributesGoBackToTheSvnProperties() {
    // The same auto rule resolves to native with no MIME type, or with resolve(true) to
    // application/octet-stream and no eol style.
    ResolvedEolRule auto = table.ruleFor(TextAttributeValue.AUTO, EolAttributeValue.UNDEF).resolve(false);
    assertEquals("native", auto.getEolStyle().getName());
    assertNull(auto.getMimeType().getMimeType());
    ResolvedEolRule binary = table.ruleFor(TextAttributeValue.AUTO, EolAttributeValue.UNDEF).resolve(true);
    assertNull(binary.getEolStyle().getName());
    assertEquals("application/octet-stream", binary.getMimeType().getMimeType());
    assertEquals("CRLF", table.ruleFor(TextAttributeValue.SET, EolAttributeValue.CRLF).resolve(false).getEolStyle().getName());
    assertTrue(table.matches(EolStyle.NATIVE, MimeTypeValue.UNSET, false));
  }

  @Test
  public void svnPropertiesWithoutAGitRuleAreKeptInTheSvneolAttribute() {
    String eolStyle = "CR";
    String mimeType = "text/x-c#";
    String key = EscapeUtil.getEolAttribute(eolStyle, mimeType).getKey();
    // Splitting with limit -1 counts every '#'; the key holds exactly one although the MIME type
    // brings its own.
    assertEquals(1, key.split("#", -1).length - 1);
    assertEquals(eolStyle, EscapeUtil.getEolPart(EscapeUtil.getEolAttribute(eolStyle, mimeType)));
    assertEquals(mimeType, EscapeUtil.getModePart(EscapeUtil.getEolAttribute(eolStyle, mimeType)));
    // Without a MIME type the mode part is null, and attributeFor returns null for native with no
    // MIME type when its last argument is true.
    assertNull(EscapeUtil.getModePart(EscapeUtil.getEolAttribute("native", null)));
    assertNull(EscapeUtil.attributeFor("native", null, true));
  }

  private void assertRule(EolStyle style, MimeTypeValue mimeType, String text, String eol) {
    EolRule rule = table.ruleFor(style, mimeType);
    assertEquals(text, describe("text", TextAttributeValue.toAttribute(rule.getTextAttribute())));
    assertEquals(eol, describe("eol", EolAttributeValue.toAttribute(rule.getEolAttribute())));
  }

  private static String describe(String key, app.attributes.AttributeState state) {
    return state == null ? null : new app.attributes.Attribute(key, state).toString();
  }
}
