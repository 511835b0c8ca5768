/*
 * Base for one rule line. It keeps the raw text and the IgnorePattern that the subclass's
 * parsePattern makes from it, and compares rules by their pattern string.
 */
package app.attributes;

import app.svn.pathencoding.ContentEncoder;
import app.errors.RepoException;

public abstract class IgnoreRuleBase {
    protected IgnorePattern pattern;

    protected abstract IgnorePattern parsePattern(String text);

    protected String text;

    protected IgnoreRuleBase() {
        this.pattern = null;
    }

    public IgnoreRuleBase(IgnorePattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return getText();
    }

    public byte[] toBytes(ContentEncoder encoder) throws RepoException {
        return encoder.encode(getText());
    }

    public String getText() {
        // A rule whose text was never set reads as empty, so toString and toBytes never see null.
        if (text == null) {
            return "";
        } else {
            return text;
        }
    }

    public void setText(String text) {
        // Parsing runs first, so if parsePattern throws, neither the pattern nor the text changes.
        pattern = parsePattern(text);
        this.text = text;
    }

    public IgnorePattern getPattern() {
        return pattern;
    }

    public abstract void reset();

    public boolean isSamePattern(IgnoreRuleBase that) {
        IgnorePattern otherPattern = that.getPattern();
        if (pattern == null) {
            return otherPattern == null;
        }
        if (otherPattern == null) {
            return false;
        }
        // Only the pattern strings are compared, so flags such as negation or directory-only do
        // not count; two rules without patterns count as the same.
        return pattern.getPattern().equals(otherPattern.getPattern());
    }

}
