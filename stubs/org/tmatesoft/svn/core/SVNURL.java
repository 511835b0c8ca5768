/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.io.File;
import java.util.Locale;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * A repository URL: protocol, optional user info, host, port and path. The path is kept both
 * decoded and percent-encoded, without a trailing slash.
 */
public final class SVNURL {

    private final String protocol;
    private final String userInfo;
    private final String host;
    private final int port;
    private final boolean explicitPort;
    private final String path;
    private final String encodedPath;

    private SVNURL(String protocol, String userInfo, String host, int port, String path, boolean uriEncoded)
            throws SVNException {
        if (protocol == null || !protocol.matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            throw badUrl("Malformed URL protocol '" + protocol + "'");
        }
        this.protocol = protocol.toLowerCase(Locale.ENGLISH);
        int defaultPort = getDefaultPortNumber(this.protocol);
        if (defaultPort < 0) {
            throw badUrl("URL protocol is not supported '" + protocol + "'");
        }
        this.userInfo = userInfo == null || userInfo.length() == 0 ? null : userInfo;
        this.host = host == null ? "" : host;
        if (!"file".equals(this.protocol) && this.host.length() == 0) {
            throw badUrl("URL '" + protocol + "://' has no host");
        }
        this.explicitPort = port >= 0 && port != defaultPort;
        this.port = port >= 0 ? port : defaultPort;
        String decoded = path == null ? "" : (uriEncoded ? SVNEncodingUtil.uriDecode(path) : path);
        decoded = canonicalPath(decoded);
        this.path = decoded;
        this.encodedPath = SVNEncodingUtil.uriEncode(decoded);
    }

    public static SVNURL create(String protocol, String userInfo, String host, int port, String path,
                                boolean uriEncoded) throws SVNException {
        return new SVNURL(protocol, userInfo, host, port, path, uriEncoded);
    }

    public static SVNURL parseURIEncoded(String url) throws SVNException {
        return parse(url, true);
    }

    public static SVNURL parseURIDecoded(String url) throws SVNException {
        return parse(url, false);
    }

    public static SVNURL fromFile(File file) throws SVNException {
        if (file == null) {
            throw badUrl("No file given");
        }
        String path = file.getAbsoluteFile().toURI().normalize().getPath();
        return new SVNURL("file", null, "", -1, path, false);
    }

    /**
     * The port that the protocol uses when none is given, -1 for protocols that cannot be
     * opened.
     */
    public static int getDefaultPortNumber(String protocol) {
        if ("file".equals(protocol)) {
            return 0;
        } else if ("http".equals(protocol)) {
            return 80;
        } else if ("https".equals(protocol)) {
            return 443;
        } else if ("svn".equals(protocol)) {
            return 3690;
        } else if (protocol != null && protocol.startsWith("svn+")) {
            return 22;
        }
        return -1;
    }

    private static SVNURL parse(String url, boolean encoded) throws SVNException {
        if (url == null) {
            throw badUrl("URL is null");
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd <= 0) {
            throw badUrl("Malformed URL '" + url + "'");
        }
        String protocol = url.substring(0, schemeEnd);
        String rest = url.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        String userInfo = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            if (encoded) {
                userInfo = SVNEncodingUtil.uriDecode(userInfo);
            }
            authority = authority.substring(at + 1);
        }
        String host = authority;
        int port = -1;
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && colon > authority.lastIndexOf(']')) {
            host = authority.substring(0, colon);
            String portText = authority.substring(colon + 1);
            if (portText.length() > 0) {
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    throw badUrl("Malformed URL '" + url + "': bad port number");
                }
            }
        }
        for (int i = 0; i < path.length(); i++) {
            if (SVNEncodingUtil.isASCIIControlChar(path.charAt(i))) {
                throw badUrl("Malformed URL '" + url + "': control character in path");
            }
        }
        return new SVNURL(protocol, userInfo, host, port, path, encoded);
    }

    private static String canonicalPath(String path) {
        StringBuilder out = new StringBuilder();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.length() == 0 || segment.equals(".")) {
                continue;
            }
            out.append('/').append(segment);
        }
        return out.toString();
    }

    private static SVNException badUrl(String message) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.BAD_URL, message));
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public String getHost() {
        return host;
    }

    /**
     * The port in use: the one given, or the protocol's default.
     */
    public int getPort() {
        return port;
    }

    public boolean hasPort() {
        return explicitPort;
    }

    /**
     * The decoded path, starting with a slash, or empty for a URL without a path.
     */
    public String getPath() {
        return path;
    }

    public String getURIEncodedPath() {
        return encodedPath;
    }

    /**
     * This URL with the given segments added to its path.
     */
    public SVNURL appendPath(String segment, boolean uriEncoded) throws SVNException {
        if (segment == null) {
            return this;
        }
        String decoded = uriEncoded ? SVNEncodingUtil.uriDecode(segment) : segment;
        if (canonicalPath(decoded).length() == 0) {
            return this;
        }
        return new SVNURL(protocol, userInfo, host, explicitPort ? port : -1, path + "/" + decoded, false);
    }

    /**
     * This URL without the last segment of its path.
     */
    public SVNURL removePathTail() throws SVNException {
        int slash = path.lastIndexOf('/');
        String parent = slash <= 0 ? "" : path.substring(0, slash);
        return new SVNURL(protocol, userInfo, host, explicitPort ? port : -1, parent, false);
    }

    private String prefix() {
        StringBuilder out = new StringBuilder(protocol).append("://");
        if (userInfo != null) {
            out.append(SVNEncodingUtil.uriEncode(userInfo)).append('@');
        }
        out.append(host);
        if (explicitPort) {
            out.append(':').append(port);
        }
        return out.toString();
    }

    public String toDecodedString() {
        return prefix() + path;
    }

    @Override
    public String toString() {
        return prefix() + encodedPath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNURL && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
