/*
 * Static helpers for '/'-separated repository paths: parent and base names, whole-segment prefix
 * and overlap tests, segment counting and truncation, '*' wildcard matching between segments, and
 * encoding of segments into names git accepts as ref components. encodePath and decodePath walk
 * the segments from segments(), convert each one and rejoin them with '/'. Encoding also escapes
 * '%' and '+', so URLDecoder in decodePath restores each segment.
 */
package app.soldevel;

import app.errors.ConfigException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class PathUtils {
    /**
     * Everything before the last '/': "a/b/c" gives "a/b", and an empty path stays "".
     */
    public static String parentPath(String path) {
        if (path.length() == 0) {
            return "";
        }

        int pos = path.lastIndexOf("/");
        if (pos == -1) {
            // Parent is the root of the tree
            return "";
        }

        return path.substring(0, pos);
    }

    /**
     * Prefix test on whole segments: ("a/b", "a") is true but ("ab", "a") is false, because the
     * character after the prefix must be '/'. With strict set, equal paths don't count, and an
     * empty prefix then matches only non-empty paths. A descendant ending in '/' is rejected.
     */
    public static boolean isPathPrefix(String potentialDescendant, String prefix, boolean strict) {
        if (potentialDescendant.length() < prefix.length()) {
            return false;
        }
        if (prefix.length() == 0) {
            return potentialDescendant.length() != 0 || !strict;
        }

        if (!potentialDescendant.startsWith(prefix)) {
            return false;
        }

        if (potentialDescendant.length() == prefix.length()) {
            return !strict;
        }

        // Check that the prefix is followed by a slash and the descendant doesn't end with one
        int slashPos = prefix.endsWith("/") ? (prefix.length() - 1) : prefix.length();
        return potentialDescendant.charAt(slashPos) == '/' && potentialDescendant.charAt(potentialDescendant.length() - 1) != '/';

    }

    /**
     * One more than the number of '/' characters, so "a/b" has 2 and "/a" also has 2 because the
     * leading slash counts too; null and "" give 0.
     */
    public static int countSegments(String target) {
        if (target == null) {
            return 0;
        }
        int length = target.length();
        if (length == 0) {
            return 0;
        }
        int ans = 1;
        for (int i = 0; i < length; ++i) {
            if (target.charAt(i) == '/') {
                ++ans;
            }
        }
        return ans;
    }

    /**
     * from becomes the index of the numberOfSegments-th '/': for "a/b/c" and 2 that is 3. Being
     * exactly one slash short, as with 3, gives the length 5, and fewer slashes still, as with 5,
     * leave length + 1, which is 6.
     */
    public static Iterable segmentRange(String target, int numberOfSegments, boolean startWithFirst) {
        final int rawLength = target.length();
        int from;
        if (numberOfSegments <= 0) {
            // Non-positive counts start at the beginning
            from = 0;
        } else {
            int slashesFound = 0;
            from = rawLength + 1;

            for (int i = 0; i < rawLength; ++i) {
                if (target.charAt(i) == '/') {
                    ++slashesFound;
                }
                if (slashesFound == numberOfSegments) {
                    from = i;
                    break;
                }
            }

            // Handle situations when there's no closing '/' for the last segment
            if (rawLength > 0 && slashesFound == numberOfSegments - 1) {
                from = rawLength;
            }
        }

        return new PathRangeIterable(from, rawLength, startWithFirst, target);
    }

    /**
     * Longest shared prefix made of whole segments. "a/bc" and "a/bd" give "a", cut at the last
     * shared '/'; "a/b" and "a/b/c" give "a/b"; "ab" and "abc" give "" because no '/' was seen and
     * the longer path continues with 'c'.
     */
    public static String commonPrefix(String path1, String path2) {
        int position = 0;
        final int length1 = path1.length();
        final int length2 = path2.length();
        if (length1 == 0 || length2 == 0) {
            // For empty strings anything is a prefix
            return "";
        }

        final int minLength = Math.min(length1, length2);

        for (int i = 0; i < minLength; ++i) {
            char c = path1.charAt(i);
            if (c != path2.charAt(i)) {
                // The difference was detected, return the prefix before the difference
                return path1.substring(0, position);
            }
            if (c == '/') {
                // Remember the last '/' for the case when the difference would be within a segment
                position = i;
            }
        }

        // When one of the segments is a prefix of the other
        if (length1 == length2 || (length1 < length2 ? path2 : path1).charAt(minLength) == '/') {
            return length1 < length2 ? path1 : path2;
        }
        return path1.substring(0, position);

    }

    /**
     * Counts the leading segments shared in full. "a/b/c" vs "a/b/d": the slashes at 1 and 3 give
     * 2, then the mismatch returns 2. "a/b" vs "a/b/c": one slash, then the shorter path ends
     * where the longer has '/', adding 1 for a total of 2.
     */
    public static int commonSegmentCount(String path1, String path2) {
        final int length1 = path1.length();
        final int length2 = path2.length();
        if (length1 == 0 || length2 == 0) {
            // For empty strings anything is a prefix
            return 0;
        }

        int segments = 0;
        final int minLength = Math.min(length1, length2);

        for (int i = 0; i < minLength; ++i) {
            char c = path1.charAt(i);
            if (c != path2.charAt(i)) {
                return segments;
            }
            // A slash at the last character of either path closes no further segment, so "a/" vs
            // "a/" counts only the 1 added by the final check.
            if (c == '/' && i < length1 - 1 && i < length2 - 1) {
                ++segments;
            }
        }

        if ((length1 == minLength || path1.charAt(minLength) == '/') &&
                (length2 == minLength || path2.charAt(minLength) == '/')) {
            // When one of the segments is a prefix of the other
            ++segments;
        }

        return segments;
    }

    /**
     * Keeps the first numberOfSegments segments: "a/b/c" with 2 stops at the second '/' (index 3)
     * and returns "a/b". A trailing '/' is not counted, and a count above the number of slashes,
     * or a negative one, returns the path unchanged.
     */
    public static String truncateToSegments(String pathValue, int numberOfSegments) {
        if (numberOfSegments == 0) {
            return "";
        }
        final int rawLength = pathValue.length();
        int slashesFound = 0;

        for (int i = 0; i < rawLength; ++i) {
            if (pathValue.charAt(i) == '/' && i < rawLength - 1) {
                ++slashesFound;
            }
            if (slashesFound == numberOfSegments) {
                return pathValue.substring(0, i);
            }
        }

        // There are less segments than it was requested
        return pathValue;
    }

    /**
     * Non-empty input must start with '/', enforced by Check.check; "" passes through unchanged.
     */
    public static String stripLeadingSlash(String pathValue) {
        if (pathValue.length() == 0) {
            return pathValue;
        }

        Check.check(pathValue.charAt(0) == '/');
        return pathValue.substring(1);
    }

    /**
     * Non-strict in both directions, so equal paths overlap and "" overlaps every path.
     */
    public static boolean overlaps(String path1, String path2) {
        return isPathPrefix(path1, path2, false) || isPathPrefix(path2, path1, false);
    }

    /**
     * An empty side adds no separator: ("", "b") gives "b" and ("a", "b") gives "a/b"; slashes
     * already present are not merged.
     */
    public static String joinPath(String root, String suffix) {
        if (root.length() == 0) {
            return suffix;
        }
        if (suffix.length() == 0) {
            return root;
        }
        return root + "/" + suffix;
    }

    /**
     * A trailing '/' yields "", as with "a/b/".
     */
    public static String baseName(String pathValue) {
        if (pathValue.length() == 0) {
            // An empty path has an empty base name
            return "";
        }

        int pos = pathValue.lastIndexOf("/");
        if (pos == -1) {
            // Just a base name
            return pathValue;
        }

        return pathValue.substring(pos + 1);
    }

    /**
     * Both absolute paths are rewritten with '/' separators first so relativize can compare them
     * as plain strings.
     */
    public static String relativePath(File root, File file) {
        return relativize(root.getAbsolutePath().replace(File.separator, "/"),
                file.getAbsolutePath().replace(File.separator, "/"));
    }

    /**
     * Root "/x" with file "/x/y/z" gives "y/z", while file "/xy" gives null because the match must
     * continue with '/'. An empty file or one equal to root gives "", and an empty or null root
     * returns file whole.
     */
    public static String relativize(String root, String file) {
        if (file == null || file.length() == 0) {
            Check.check(file == null || file.length() == 0);
            return "";
        } else if (file.equals(root)) {
            return "";
        }
        if (root == null || root.length() == 0) {
            return file;
        }
        if (!file.startsWith(root + "/")) {
            // The file path is outside the given root directory
            return null;
        }

        return file.substring(root.length() + 1, file.length());
    }

    public static String removePathPrefix(String pathPrefix, String whole) {
        // Requires pathPrefix to be a non-strict segment prefix of whole; the + 1 skips the '/'
        // after it, so ("a", "a/b") gives "b".
        Check.check(isPathPrefix(whole, pathPrefix, false));
        if (pathPrefix.length() == 0) {
            return whole;
        }
        if (pathPrefix.length() == whole.length()) {
            return "";
        }
        return whole.substring(pathPrefix.length() + 1);
    }

    public static String segmentAfter(String whole, String prefix) {
        // Returns the segment right after prefix: ("a/b/c", "a") gives "b", and an empty prefix
        // gives the first segment. A leading '/' on whole is removed from both, which then
        // requires a non-empty prefix to start with '/' as well.
        Check.check(isPathPrefix(whole, prefix, true));
        if (whole.startsWith("/")) {
            whole = whole.substring(1);
            prefix = stripLeadingSlash(prefix);
        }
        int nameStart = prefix.length() == 0 ? 0 : prefix.length() + 1;
        int nameEnd = whole.indexOf("/", nameStart);
        if (nameEnd == -1) {
            nameEnd = whole.length();
        }
        return whole.substring(nameStart, nameEnd);
    }

    public static Iterable segments(String path) {
        return new PathSegments(path);
    }

    public static boolean segmentsEqual(String path1, String path2) {
        // Paths with different segment counts never match; otherwise each pair of segments goes
        // through wildcardSegmentsMatch, so '*' may appear on either side.
        if (countSegments(path1) != countSegments(path2)) {
            return false;
        }

        Iterable a = segments(path1);
        Iterable b = segments(path2);
        Iterator ia = a.iterator();
        Iterator ib = b.iterator();

        while (ia.hasNext() && ib.hasNext()) {
            String segmentA = (String) ia.next();
            String segmentB = (String) ib.next();
            if (!wildcardSegmentsMatch(segmentA, segmentB)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Symmetric check of whether two segments, each possibly containing '*', are compatible. With
     * one wildcard side it does a full match; with both it only compares the text before the first
     * '*' and after the last '*'.
     */
    private static boolean wildcardSegmentsMatch(String segmentA, String segmentB) {
        if ("*".equals(segmentA) || "*".equals(segmentB)) {
            return true;
        }

        // Identical segments match
        if (segmentA.equals(segmentB)) {
            return true;
        }

        int mainWildcardRemote = segmentA.indexOf('*');
        String mainPrefixRemote = mainWildcardRemote == -1 ? segmentA : segmentA.substring(0, mainWildcardRemote);

        int mainWildcardGs = segmentB.indexOf('*');
        String mainPrefixGs = mainWildcardGs == -1 ? segmentB : segmentB.substring(0, mainWildcardGs);

        if (mainWildcardRemote == -1 && mainWildcardGs == -1) {
            // Neither segment has a wildcard and they differ
            return false;
        } else if (mainWildcardRemote == -1) {
            // Only the second segment contains a wildcard
            return wildcardMatches(segmentB, segmentA);
        } else if (mainWildcardGs == -1) {
            // Only the first segment contains a wildcard
            return wildcardMatches(segmentA, segmentB);
        }

        // Both segments contain wildcards, so the parts before the first wildcard must be compatible
        if (!mainPrefixRemote.startsWith(mainPrefixGs) && !mainPrefixGs.startsWith(mainPrefixRemote)) {
            return false;
        }

        int lastWildcardRemote = segmentA.lastIndexOf('*');
        String lastSuffixRemote = lastWildcardRemote == -1 ? segmentA : segmentA.substring(lastWildcardRemote + 1);

        int lastWildcardGs = segmentB.lastIndexOf('*');
        String lastSuffixGs = lastWildcardGs == -1 ? segmentB : segmentB.substring(lastWildcardGs + 1);

        // "ab*" vs "a*c": the prefixes "ab" and "a" agree, and "c" ends with the empty suffix of
        // "ab*", so the result is true.
        return lastSuffixRemote.endsWith(lastSuffixGs) || lastSuffixGs.endsWith(lastSuffixRemote);
    }

    /**
     * Splits on '*' keeping empty parts (limit -1), then requires the first part at the start,
     * each middle part in order after it, and the last part at the end. "a*b*c" matches "axbyc",
     * but "a*a" does not match "a" because the suffix may not overlap text already consumed.
     */
    private static boolean wildcardMatches(String wildcardSegment, String name) {
        String[] parts = wildcardSegment.split("\\*", -1);
        if (!name.startsWith(parts[0])) {
            return false;
        }
        int pos = parts[0].length();
        for (int i = 1; i < parts.length - 1; ++i) {
            int found = name.indexOf(parts[i], pos);
            if (found == -1) {
                return false;
            }
            pos = found + parts[i].length();
        }
        String last = parts[parts.length - 1];
        return name.length() - last.length() >= pos && name.endsWith(last);
    }

    public static boolean isWildcardOrEqual(String wildcardSegment, String nonWildcardSegment) {
        return wildcardSegment.equals("*") || wildcardSegment.equals(nonWildcardSegment);
    }

    public static boolean containsWildcard(String path) {
        return path.contains("*");
    }

    public static String lastSegment(String path) {
        return SVNPathUtil.tail(path);
    }

    public static String removeLastSegment(String path) {
        return SVNPathUtil.removeTail(path);
    }

    /**
     * Returns true if both paths have the same number of segments and every segment of the
     * first path either equals the corresponding segment of the second one or is "*".
     */
    public static boolean segmentsMatch(String path, String pattern) {
        // String.split drops trailing empty strings, so "a/b/" and "a/b" both give two segments.
        String[] pathSegments = path.split("/");
        String[] patternSegments = pattern.split("/");

        if (pathSegments.length != patternSegments.length) {
            return false;
        }

        final int segments = pathSegments.length;
        for (int i = 0; i < segments; ++i) {
            if (!pathSegments[i].equals(patternSegments[i])) {
                if (!pathSegments[i].equals("*")) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * "dir/file.tar.gz" gives "gz", while a dot only in a directory name, as in "d.x/file", gives
     * "".
     */
    public static String fileExtension(String path) {
        int lastDot = path.lastIndexOf('.');
        if (lastDot == -1 || lastDot < path.lastIndexOf('/')) {
            return "";
        }

        String baseName = PathUtils.baseName(path);
        // If the extension is at the very beginning, it's a part of the name, not the actual extension
        if (baseName.startsWith(".")) {
            return "";
        }

        return path.substring(lastDot + 1);
    }

    /**
     * Encoding each segment separately keeps the '/' separators literal; the loop leaves one
     * trailing '/' that deleteCharAt removes.
     */
    public static String encodePath(String path) {
        if (path.length() == 0) {
            return "";
        }

        Iterable iterator = segments(path);
        StringBuilder builder = new StringBuilder();
        for (String segment : (Iterable<String>) iterator) {
            builder.append(encodeSegment(segment)).append('/');
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Works like encodePath in reverse; a malformed escape in any segment surfaces as
     * ConfigException from decodeComponent.
     */
    public static String decodePath(String path) throws ConfigException {
        if (path.length() == 0) {
            return "";
        }

        Iterable iterator = segments(path);
        StringBuilder builder = new StringBuilder();
        for (String segment : (Iterable<String>) iterator) {
            builder.append(decodeSegment(segment)).append('/');
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public static boolean isAscii(char c) {
        return c >= 0 && c < 0x80;
    }

    private static String encodeSegment(String segment) {
        try {
            // UnsupportedEncodingException can only come from the charset lookup; the segment is
            // then kept unencoded.
            return encodeRefComponent(segment);
        } catch (UnsupportedEncodingException e) {
            // Return the name as is
            return segment;
        }
    }

    private static String decodeSegment(String segment) throws ConfigException {
        try {
            return decodeComponent(segment);
        } catch (UnsupportedEncodingException e) {
            // Return the name as is
            return segment;
        }
    }

    /**
     * Characters that need escaping go through URLEncoder, except '*' and '.', which URLEncoder
     * leaves unchanged and so get fixed codes from escapeChar. A space becomes "+" and a literal
     * '+' becomes "%2B", so URLDecoder can tell them apart on the way back.
     */
    private static String encodeRefComponent(String s) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (needsEscape(s, i, c)) {
                String part = isNotGlob(c) ? URLEncoder.encode(String.valueOf(c), "UTF-8") : escapeChar(c);
                builder.append(part);
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    private static String decodeComponent(String s) throws ConfigException, UnsupportedEncodingException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            // The name is somehow malformed, report an error
            throw new ConfigException(e);
        }
    }

    private static boolean needsEscape(String s, int i, char c) {
        // A character is escaped when it is unsafe anywhere, when isAllowedRefChar reports true
        // (on Windows, for characters invalid in file names), or when its position breaks git's
        // ref-name rules.
        return needsPercentEncoding(c) || isAllowedRefChar(c) || isForbiddenAt(s, i, c);
    }

    private static boolean isForbiddenAt(String s, int i, char c) {
        // Position rules from git ref names: '.' at the start or end, "..", "@{", and the '.' that
        // starts a trailing ".lock". For "x.lock" only index 1 is escaped, giving "x%2Elock".
        if (c == '.' && i == 0) return true;
        if (c  == '.' && i == s.length() - 1) return true;
        if (c  == '.' && hasNextChar(s, i, '.')) return true;
        if (c  == '@' && hasNextChar(s, i, '{')) return true;
        if (s.endsWith(".lock") && (i == s.length() - ".lock".length())) return true;

        return false;
    }

    private static boolean isAllowedRefChar(char c) {
        if (RepoContext.isWindows()) {
            return !isValidFileNameChar(c);
        }
        return false;
    }

    private static boolean hasNextChar(String s, int i, char c) {
        return i + 1 < s.length() && s.charAt(i + 1) == c;
    }

    private static boolean needsPercentEncoding(char c) {
        // Besides unsafe characters, '%' and '+' are escaped because URLDecoder treats them
        // specially; ';' and DEL are escaped as well.
        return !isSafeChar(c) || c == ';' || c == '%' || c == '+' || c == DEL;
    }

    /**
     * The excluded set matches the characters git rejects in ref names, with DEL handled by
     * needsPercentEncoding.
     */
    private static boolean isSafeChar(char c) {
        // Non US-ASCII chars are not safe
        if (!isAscii(c)) {
            return false;
        }

        // Control characters, space and some special characters are not safe either
        if (c >= 0 && c <= 32 /* control characters and space */
         || c == '~'
         || c == '^'
         || c == ':'
         || c == '\\'
         || c == '?'
         || c == '['
         || c == '*'
                ) {
            return false;
        }

        return true;
    }

    private static boolean isValidFileNameChar(char c) {
        return c != '\\' && c != ':' && c != '*' &&
                c != '?' && c != '"' && c != '<' &&
                c != '>' && c != '|' && c != '`';
    }

    private static boolean isNotGlob(char c) {
        // Chooses the escape route for a character: only '*' and '.' avoid URLEncoder.
        return c != '*' && c != '.';
    }

    /**
     * Fixed percent codes for the two characters URLEncoder passes through; any other character
     * comes back unchanged.
     */
    private static String escapeChar(char c) {
        switch (c) {
            case '.':
                return "%2E";
            case '*':
                return "%2A";
            default:
                return String.valueOf(c);
        }
    }

    /**
     * DEL (0x7F) is the one ASCII character above space that isSafeChar lets through but git still
     * rejects in ref names.
     */
    private static final char DEL = '\u007f';
}
