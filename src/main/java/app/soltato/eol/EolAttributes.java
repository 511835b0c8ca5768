/*
 * Visitor that keeps the first text value and the first eol value it meets and ignores later ones
 * for the same key. The flags, not a null check, record that a key was seen, so a first match wins
 * even when its value is null.
 */
package app.soltato.eol;

import app.attributes.Attribute;
import app.attributes.AttributeState;
import app.attributes.EntryVisitor;

class EolAttributes implements EntryVisitor {

  private static final String TEXT_KEY = "text";
  private static final String EOL_KEY = "eol";

  private AttributeState text;
  private AttributeState eol;
  private boolean textSet;
  private boolean eolSet;

  EolAttributes() {
    this.text = null;
    this.eol = null;
    this.textSet = false;
    this.eolSet = false;
  }

  public boolean visit(Attribute attr) {
    String key = attr.getKey();
    if (!this.textSet && TEXT_KEY.equals(key)) {
      this.textSet = true;
      this.text = attr.getValue();
    } else if (!this.eolSet && EOL_KEY.equals(key)) {
      this.eolSet = true;
      this.eol = attr.getValue();
    }
    // Returns true for every attribute, whatever its key.
    return true;
  }

  public AttributeState getText() {
    return this.text;
  }

  public AttributeState getEol() {
    return this.eol;
  }
}
