/*
 * Parses and orders three-part version strings such as 2.0.1 with an optional trailing suffix.
 * parse returns null for anything not starting with major.minor.patch, or whose numbers overflow
 * int; compareWith orders by the numbers, then by suffix.
 */
package org.tmatesoft.translator.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable {
    /**
     * Group four always matches, possibly empty, so the suffix is never null after parse.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\p{Digit}+)\\.(\\p{Digit}+)\\.(\\p{Digit}+)(.*)");

    static Version parse(String version) {
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.matches()) {
            return null;
        }
        try {
            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));
            int patch = Integer.parseInt(matcher.group(3));
            String extra = matcher.group(4);
            return new Version(major, minor, patch, extra);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private final int major;
    private final int minor;
    private final int patch;
    private final String suffix;

    public Version(int major, int minor, int patch, String suffix) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.suffix = suffix;
    }

    public int compareWith(Version that) {
        if (that == null) {
            return 1;
        }
        if (this.major != that.major) return this.major - that.major;
        if (this.minor != that.minor) return this.minor - that.minor;
        if (this.patch != that.patch) return this.patch - that.patch;
        // Equal or both non-empty suffixes compare as strings; otherwise the version without a
        // suffix ranks higher, so 2.0.0 beats 2.0.0b (this 2.0.0b, that empty, gives -1).
        if (this.suffix.compareTo(that.suffix) == 0 || !("".equals(that.suffix) || "".equals(this.suffix))) {
            return this.suffix.compareTo(that.suffix);
        }
        return "".equals(that.suffix) ? -1 : 1;
    }

    public String toString() {
        return major + "." + minor + "." + patch + suffix;
    }

    /**
     * Non-Version arguments fail the cast; null reaches compareWith and yields 1.
     */
    public int compareTo(Object o) {
        return compareWith((Version) o);
    }

}
