/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * Names of versioned properties and helpers about them.
 */
public final class SVNProperty {

    public static final String SVN_PREFIX = "svn:";
    public static final String EOL_STYLE = "svn:eol-style";
    public static final String MIME_TYPE = "svn:mime-type";

    public static final byte[] EOL_LF_BYTES = {'\n'};
    public static final byte[] EOL_CRLF_BYTES = {'\r', '\n'};

    private SVNProperty() {
    }

    public static boolean isSVNProperty(String name) {
        return name != null && name.startsWith(SVN_PREFIX);
    }

    /**
     * A file is text when it has no MIME type, a "text/" type, or one of the two X bitmap image
     * types that are stored as text.
     */
    public static boolean isTextMimeType(String mimeType) {
        if (mimeType == null) {
            return true;
        }
        String type = mimeType.trim().toLowerCase();
        return type.startsWith("text/") || type.equals("image/x-xbitmap") || type.equals("image/x-xpixmap");
    }
}
