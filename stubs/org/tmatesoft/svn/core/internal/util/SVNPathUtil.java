/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

/**
 * Helpers for slash-separated paths (repository paths, URLs and local paths alike).
 */
public final class SVNPathUtil {

    private SVNPathUtil() {
    }

    /**
     * The last segment of the path ("c" for "a/b/c").
     */
    public static String tail(String path) {
        if (path == null) {
            return null;
        }
        String p = trimTrailingSlash(path);
        int slash = p.lastIndexOf('/');
        return slash < 0 ? p : p.substring(slash + 1);
    }

    /**
     * The path without its last segment ("a/b" for "a/b/c", "" for "a", "/" for "/a").
     */
    public static String removeTail(String path) {
        if (path == null) {
            return null;
        }
        String p = trimTrailingSlash(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0) {
            return "";
        }
        return slash == 0 ? "/" : p.substring(0, slash);
    }

    public static boolean isAbsolute(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        if (path.charAt(0) == '/' || path.charAt(0) == '\\') {
            return true;
        }
        return path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
                && (path.charAt(2) == '/' || path.charAt(2) == '\\');
    }

    /**
     * True for strings of the form "scheme://...".
     */
    public static boolean isURL(String path) {
        if (path == null) {
            return false;
        }
        int sep = path.indexOf("://");
        return sep > 0 && path.substring(0, sep).matches("[A-Za-z][A-Za-z0-9+.-]*");
    }

    /**
     * True when the child is the ancestor itself or lies below it. The empty path is an
     * ancestor of every relative path, "/" of every absolute one.
     */
    public static boolean isAncestor(String ancestor, String path) {
        if (ancestor == null || path == null) {
            return false;
        }
        if (ancestor.length() == 0) {
            return !path.startsWith("/");
        }
        if (path.equals(ancestor)) {
            return true;
        }
        if (ancestor.endsWith("/")) {
            return path.startsWith(ancestor);
        }
        return path.startsWith(ancestor) && path.charAt(ancestor.length()) == '/';
    }

    /**
     * True when the path equals the base or lies below it on a segment boundary.
     */
    public static boolean isWithinBasePath(String base, String path) {
        if (base == null || path == null) {
            return false;
        }
        String b = trimTrailingSlash(base);
        String p = trimTrailingSlash(path);
        return p.equals(b) || p.startsWith(b + "/") || b.length() == 0;
    }

    /**
     * The path of the child relative to the parent, "" when both are the same, and null when
     * the child is not below the parent.
     */
    public static String getRelativePath(String parent, String child) {
        if (parent == null || child == null) {
            return null;
        }
        String p = trimTrailingSlash(parent.replace('\\', '/'));
        String c = trimTrailingSlash(child.replace('\\', '/'));
        if (c.equals(p)) {
            return "";
        }
        if (p.length() == 0) {
            return c.startsWith("/") ? c.substring(1) : c;
        }
        if (p.equals("/") && c.startsWith("/")) {
            return c.substring(1);
        }
        if (c.startsWith(p + "/")) {
            return c.substring(p.length() + 1);
        }
        return null;
    }

    /**
     * The longest leading run of whole segments that both paths share.
     */
    public static String getCommonPathAncestor(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return "";
        }
        String[] a = path1.split("/", -1);
        String[] b = path2.split("/", -1);
        StringBuilder common = new StringBuilder();
        for (int i = 0; i < a.length && i < b.length && a[i].equals(b[i]); i++) {
            if (i > 0) {
                common.append('/');
            }
            common.append(a[i]);
        }
        if (common.length() == 0 && path1.startsWith("/") && path2.startsWith("/")) {
            return "/";
        }
        return common.toString();
    }

    private static String trimTrailingSlash(String path) {
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
