/*
 * Applies a compiled pattern to text, either returning one capture group of the first match or
 * reporting whether any match exists.
 */
package org.tmatesoft.translator.change;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexExtractor {

    private final Pattern pattern;
    private final int group;

    RegexExtractor(Pattern pattern, int group) {
        this.pattern = pattern;
        this.group = group;
    }

    public String extract(String input) {
        Matcher matcher = pattern.matcher(input);

        // find accepts a match anywhere in the input. Null comes back when there is no match, and
        // also when the chosen group took no part in the match.
        if (matcher.find()) {
            String text = matcher.group(group);
            return text;
        }
        return null;
    }

    public boolean matches(String line) {
        Matcher matcher = pattern.matcher(line);

        // A match on any part of the line is enough; the whole line need not fit the pattern.
        return matcher.find();
    }
}
