package app.attributes;

/** Collects most relevant state for text and EOL state. */
public class AttributeSet implements ResultSink {
  /** Content change attribute. */
  private AttributeState text;
  /** EOL attribute. */
  private AttributeState eol;
  /** SVN EOL attribute. */
  private AttributeState svnEol;
  /** Diff attribute. */
  private AttributeState diff;
  /** Merge attribute. */
  private AttributeState merge;
  /**
   * The seen flags keep a later rule from overriding the first, even when the first value was
   * null.
   */
  private boolean textSeen = false;
  private boolean eolSeen = false;
  private boolean svnEolSeen = false;
  private boolean diffSeen = false;
  private boolean mergeSeen = false;

  /**
   * @return false to find all attributes
   */
  public boolean isComplete() {
    // Always false, so walks never stop early and directory-only patterns are still offered to
    // this sink.
    return false;
  }

  /**
   * Accept a single attribute and record only the first of the
   * relevant ones.
   * @param attr   attribute to record
   */
  public void accept(Attribute attr) {
    // The first matching attribute rule will be the most relevant.
    // Don't look for further rules for the same key.
    if (!textSeen && "text".equals(attr.getKey())) {
      // A null value (an "!attr" rule) still counts as seen, so the key stays unspecified.
      text = attr.getValue();
      textSeen = true;
    }
    else if (!eolSeen && "eol".equals(attr.getKey())) {
      eol = attr.getValue();
      eolSeen = true;
    }
    else if (!svnEolSeen && "svneol".equals(attr.getKey())) {
      svnEol = attr.getValue();
      svnEolSeen = true;
    }
    else if (!diffSeen && "diff".equals(attr.getKey())) {
      diff = attr.getValue();
      diffSeen = true;
    }
    else if (!mergeSeen && "merge".equals(attr.getKey())) {
      merge = attr.getValue();
      mergeSeen = true;
    }
  }

  /** @return EOL attribute */
  public AttributeState getEol() {
    return eol;
  }

  /** @return text attribute */
  public AttributeState getText() {
    return text;
  }

  /** @return SVN EOL attribute */
  public AttributeState getSvnEol() {
    return svnEol;
  }

  /** @return diff attribute */
  public AttributeState getDiff() {
    return diff;
  }

  /** @return merge attribute */
  public AttributeState getMerge() {
    return merge;
  }

  /** @return the EOL attribute, or  a default if not set. */
  public AttributeState getEolOrDefault() {
    // Missing and unspecified values both read as UNSET here.
    return eol == null ? AttributeState.UNSET : eol;
  }

  /** @return the text attribute, or a default if not set. */
  public AttributeState getTextOrDefault() {
    return text == null ? AttributeState.UNSET : text;
  }

  /** @return the SVN EOL attribute, or a default if not set. */
  public AttributeState getSvnEolOrDefault() {
    return svnEol == null ? AttributeState.UNSET : svnEol;
  }
}
