package app.attributes;

import org.apache.commons.lang.ObjectUtils;

/** Single property with name and value. */
public class Attribute {
  private final String key;
  private final AttributeState value;

  /**
   * Create a new attribute with given name an expected value.
   * @param key     attribute name
   * @param value   attribute value
   */
  public Attribute(String key, AttributeState value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    // Only the exact same class is equal, so subclasses never equal an Attribute.
    if (o == null || o.getClass() != this.getClass()) {
      return false;
    }
    Attribute entry = (Attribute)o;
    return ObjectUtils.equals(key, entry.getKey())
        && ObjectUtils.equals(value, entry.getValue());
  }

  @Override
  public int hashCode() {
    // Must agree with equals; a null value hashes as the key alone.
    if (value != null) {
      return key.hashCode() ^ value.hashCode();
    }
    else {
      return key.hashCode();
    }
  }

  /**
   * Get the string representation of the attribute name and value,
   * which has the format for including in an attribute file,
   * for example
   * <pre>
   * attr=value
   * attr
   * -attr
   * !attr
   * </pre>
   * @return  string attribute setting
   */
  @Override
  public String toString() {
    return describe();
  }

  /** @return attribute name */
  public String getKey() {
    return key;
  }

  /** @return current value */
  public AttributeState getValue() {
    return value;
  }

  /* Return attribute in textual form. */
  private String describe() {
    // These forms are what the attribute file parser reads back: SET as "key", UNSET as "-key",
    // null as "!key".
    if (value == AttributeState.SET) {
      return key;
    }
    else if (value == AttributeState.UNSET) {
      return "-" + key;
    }
    else if (value == null) {
      return "!" + key;
    }
    else {
      return key + "=" + value;
    }
  }
}
