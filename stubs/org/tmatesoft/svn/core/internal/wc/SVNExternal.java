/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * One line of an svn:externals value, in the old form "path [-r N] URL" or the new form
 * "[-r N] URL[@PEG] path", where the URL may be relative ("../", "^/", "//", "/").
 */
public class SVNExternal {

    private final String path;
    private final String url;
    private final SVNRevision revision;
    private final SVNRevision pegRevision;
    private final boolean revisionExplicit;
    private final boolean pegRevisionExplicit;
    private final boolean newFormat;
    private final String rawValue;

    public SVNExternal(String path, String url, SVNRevision pegRevision, SVNRevision revision,
                       boolean isRevisionExplicit, boolean isPegRevisionExplicit, boolean isNewFormat) {
        this(path, url, pegRevision, revision, isRevisionExplicit, isPegRevisionExplicit, isNewFormat, null);
    }

    private SVNExternal(String path, String url, SVNRevision pegRevision, SVNRevision revision,
                        boolean isRevisionExplicit, boolean isPegRevisionExplicit, boolean isNewFormat, String rawValue) {
        this.path = path;
        this.url = url;
        this.pegRevision = pegRevision == null ? SVNRevision.UNDEFINED : pegRevision;
        this.revision = revision == null ? SVNRevision.UNDEFINED : revision;
        this.revisionExplicit = isRevisionExplicit;
        this.pegRevisionExplicit = isPegRevisionExplicit;
        this.newFormat = isNewFormat;
        this.rawValue = rawValue != null ? rawValue : format();
    }

    /**
     * Parses every non-empty line that is not a comment.
     */
    public static SVNExternal[] parseExternals(String owner, String value) throws SVNException {
        List<SVNExternal> result = new ArrayList<SVNExternal>();
        if (value == null) {
            return new SVNExternal[0];
        }
        for (String rawLine : value.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            result.add(parseLine(owner, line));
        }
        return result.toArray(new SVNExternal[result.size()]);
    }

    private static SVNExternal parseLine(String owner, String line) throws SVNException {
        List<String> tokens = tokenize(owner, line);
        SVNRevision revision = SVNRevision.UNDEFINED;
        boolean revisionExplicit = false;
        List<String> rest = new ArrayList<String>();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (token.equals("-r") && i + 1 < tokens.size()) {
                revision = parseRevision(owner, line, tokens.get(++i));
                revisionExplicit = true;
            } else if (token.startsWith("-r") && token.length() > 2) {
                revision = parseRevision(owner, line, token.substring(2));
                revisionExplicit = true;
            } else {
                rest.add(token);
            }
        }
        if (rest.size() != 2) {
            throw invalid(owner, line);
        }
        // The target path is taken exactly as written. This stub accepts an absolute target or one
        // that involves "..", which the library rejects as an invalid svn:externals description.
        String first = rest.get(0);
        String second = rest.get(1);
        if (looksLikeUrl(first)) {
            String url = first;
            SVNRevision peg = SVNRevision.UNDEFINED;
            boolean pegExplicit = false;
            int at = url.lastIndexOf('@');
            int slash = url.lastIndexOf('/');
            if (at > slash && at > 0) {
                peg = parseRevision(owner, line, url.substring(at + 1));
                pegExplicit = true;
                url = url.substring(0, at);
            }
            if (!revisionExplicit) {
                revision = peg;
            }
            return new SVNExternal(second, url, peg, revision, revisionExplicit, pegExplicit, true, line);
        }
        if (!looksLikeUrl(second) || second.startsWith("../") || second.startsWith("^/") || second.startsWith("/")) {
            if (!second.contains("://")) {
                throw invalid(owner, line);
            }
        }
        return new SVNExternal(first, second, revision, revision, revisionExplicit, false, false, line);
    }

    private static boolean looksLikeUrl(String token) {
        return token.contains("://") || token.startsWith("^/") || token.startsWith("../") || token.startsWith("/");
    }

    private static SVNRevision parseRevision(String owner, String line, String text) throws SVNException {
        if (text.equalsIgnoreCase("HEAD")) {
            return SVNRevision.HEAD;
        }
        try {
            long number = Long.parseLong(text);
            if (number < 0) {
                throw invalid(owner, line);
            }
            return SVNRevision.create(number);
        } catch (NumberFormatException e) {
            throw invalid(owner, line);
        }
    }

    /**
     * Splits on blanks; double quotes group and a backslash takes the next character as it is.
     */
    private static List<String> tokenize(String owner, String line) throws SVNException {
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                if (current == null) {
                    current = new StringBuilder();
                }
                current.append(line.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                if (current == null) {
                    current = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (current != null) {
                    tokens.add(current.toString());
                    current = null;
                }
            } else {
                if (current == null) {
                    current = new StringBuilder();
                }
                current.append(c);
            }
        }
        if (quoted) {
            throw invalid(owner, line);
        }
        if (current != null) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    private static SVNException invalid(String owner, String line) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.CLIENT_INVALID_EXTERNALS_DESCRIPTION,
                "Error parsing svn:externals property on '" + owner + "': '" + line + "'"));
    }

    public String getPath() {
        return path;
    }

    /**
     * The URL as written in the property, possibly relative.
     */
    public String getUnresolvedUrl() {
        return url;
    }

    public SVNRevision getRevision() {
        return revision;
    }

    public SVNRevision getPegRevision() {
        return pegRevision;
    }

    public boolean isRevisionExplicit() {
        return revisionExplicit;
    }

    public boolean isPegRevisionExplicit() {
        return pegRevisionExplicit;
    }

    public boolean isNewFormat() {
        return newFormat;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * The absolute URL: "^/" is taken from the repository root, "../" from the URL of the
     * directory that holds the property, "//" keeps only its protocol and "/" its server.
     */
    public SVNURL resolveURL(SVNURL rootURL, SVNURL ownerURL) throws SVNException {
        String u = url;
        if (u.startsWith("^/")) {
            return resolveRelative(rootURL, u.substring(2));
        } else if (u.startsWith("../")) {
            return resolveRelative(ownerURL, u);
        } else if (u.startsWith("//")) {
            return SVNURL.parseURIEncoded(ownerURL.getProtocol() + ":" + SVNEncodingUtil.uriEncode(SVNEncodingUtil.uriDecode(u)));
        } else if (u.startsWith("/")) {
            return SVNURL.create(ownerURL.getProtocol(), ownerURL.getUserInfo(), ownerURL.getHost(),
                    ownerURL.hasPort() ? ownerURL.getPort() : -1, u, true);
        }
        return SVNURL.parseURIEncoded(SVNEncodingUtil.uriEncode(SVNEncodingUtil.uriDecode(u)));
    }

    private static SVNURL resolveRelative(SVNURL base, String relative) throws SVNException {
        SVNURL result = base;
        for (String segment : SVNEncodingUtil.uriDecode(relative).split("/")) {
            if (segment.length() == 0 || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (result.getPath().length() == 0) {
                    throw new SVNException(SVNErrorMessage.create(SVNErrorCode.BAD_URL,
                            "Relative external URL '" + relative + "' goes above '" + base + "'"));
                }
                result = result.removePathTail();
            } else {
                result = result.appendPath(segment, false);
            }
        }
        return result;
    }

    private String format() {
        StringBuilder out = new StringBuilder();
        String quotedPath = path != null && path.matches(".*\\s.*") ? "\"" + path + "\"" : path;
        if (newFormat) {
            if (revisionExplicit && revision.isValid()) {
                out.append("-r ").append(revision).append(' ');
            }
            out.append(url);
            if (pegRevisionExplicit && pegRevision.isValid()) {
                out.append('@').append(pegRevision);
            }
            out.append(' ').append(quotedPath);
        } else {
            out.append(quotedPath).append(' ');
            if (revisionExplicit && revision.isValid()) {
                out.append("-r ").append(revision).append(' ');
            }
            out.append(url);
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return format();
    }
}
