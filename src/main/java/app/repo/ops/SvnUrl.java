/*
 * Wraps SVNKit's SVNURL. The factories parse decoded or encoded strings, files or parts, and turn
 * SVNException into ConfigException. Derived-URL methods such as getRoot, parent, appendPath,
 * withPath, withCredentials and withoutUserInfo each return a new instance instead of changing
 * this one. rebase maps a URL from one root onto another by matching path suffixes. equals and
 * hashCode delegate to the wrapped SVNURL.
 */
package app.repo.ops;

import app.errors.ConfigException;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class SvnUrl {
    public static SvnUrl parseDecoded( String path )
            throws ConfigException
    {
        try {
            return new SvnUrl( SVNURL.parseURIDecoded( path ) );
        } catch ( SVNException e ) {
            throw new ConfigException( e );
        }
    }

    public static SvnUrl parseEncoded( String path )
            throws ConfigException
    {
        try {
            return new SvnUrl( SVNURL.parseURIEncoded( path ) );
        } catch ( SVNException e ) {
            throw new ConfigException( e );
        }
    }

    public static SvnUrl fromFile( File file ) throws ConfigException {
        try {
            return new SvnUrl( SVNURL.fromFile( file ) );
        } catch ( SVNException e ) {
            throw new ConfigException( e );
        }
    }

    public static SvnUrl wrap( SVNURL svnurl ) {
        return new SvnUrl( svnurl );
    }

    public static SvnUrl create( String protocol,
                                 String userInfo,
                                 String host,
                                 int port,
                                 String path,
                                 boolean encoded )
            throws ConfigException
    {
        // Empty path or host strings become null before SVNURL.create, while null and non-empty
        // values are kept; for example, getRoot's "" path turns into null.
        path = path == null || path.length() != 0 ? path : null;
        host = host == null || host.length() != 0 ? host : null;
        try {
            return wrap(SVNURL.create(protocol, userInfo, host, port, path, encoded));
        } catch ( SVNException ex ) {
            throw new ConfigException( ex );
        }
    }

    // Compares port, host and protocol of both URLs
    static boolean sameRoot( SvnUrl u1, SvnUrl u2 ) {
        // Path and user info play no part; two null hosts count as equal, other hosts are compared
        // with equals, so letter case matters.
        if ( u1.getPort() != u2.getPort() )
            return false;
        if ( u1.getHost() == null ) {
            if ( u2.getHost() != null )
                return false;
        } else if ( !org.apache.commons.lang.ObjectUtils.equals( u1.getHost(), u2.getHost() ) )
            return false;
        if ( !u1.getProtocol().equals( u2.getProtocol() ) )
            return false;
        return true;
    }

    /**
     * Returns null when oldRoot and from differ in protocol, host or port, or when root's path
     * does not end with the part of from's path below the common ancestor.
     */
    public static SvnUrl rebase( SvnUrl from, SvnUrl oldRoot, SvnUrl root ) throws ConfigException {
        if ( !sameRoot( oldRoot, from ) ) {
            return null;
        }
        String oldPath = oldRoot.getPath();
        String fromPath = from.getPath();
        String ancestor = SVNPathUtil.getCommonPathAncestor( oldPath, fromPath );
        // Example: oldRoot /svn/p/trunk, from /svn/p/branches/b and root /m/branches/b give
        // ancestor /svn/p, fromSuffix /branches/b and suffix /trunk, so lowerRoot is /m and the
        // result path is /m/trunk.
        String fromSuffix = fromPath.substring( ancestor.length() );
        String suffix     = oldPath .substring( ancestor.length() );
        String overallRootPath = root.getPath();
        if( !overallRootPath.endsWith( fromSuffix ) ) {
            return null;
        }
        String lowerRoot = overallRootPath.substring( 0, overallRootPath.length() - fromSuffix.length() );
        StringBuilder b = new StringBuilder( );
        b.append( lowerRoot );
        // A slash is added only when neither side brings one, so the joined path gets exactly one
        // separator.
        if( !lowerRoot.endsWith( "/" ) && !suffix.startsWith( "/" ) )
            b.append( "/" );
        b.append( suffix );
        // Protocol, user info, host and port come from root, with -1 standing for no explicit
        // port, and the joined path is passed as not encoded.
        SVNURL rootURL = root.url;
        try {
            return new SvnUrl( SVNURL.create(
                    rootURL.getProtocol(),
                    rootURL.getUserInfo(),
                    rootURL.getHost(),
                    rootURL.hasPort() ? rootURL.getPort() : -1,
                    b.toString(),
                    false
            ) );
        } catch ( SVNException e ) {
            throw new ConfigException( e );
        }
    }

    private SvnUrl( SVNURL url ) {
        this.url = url;
    }

    @Override
    public String toString( ) {
        return url.toString();
    }

    @Override
    public int hashCode( ) {
        return url.hashCode();
    }

    @Override
    public boolean equals( Object o ) {
        // Equality requires the same runtime class and an equal wrapped SVNURL.
        return o != null && o.getClass() == getClass() && url.equals( ( ( SvnUrl )o ).url );
    }

    public String getHost( ) {
        return url.getHost();
    }

    /**
     * Returns user info up to the first colon: "user:pw" gives "user", a value without a colon is
     * returned whole, and no user info gives null.
     */
    public String getUsername( ) {
        String userInfo = url.getUserInfo();
        if ( userInfo == null ) {
            return null;
        }
        int colon = userInfo.indexOf( ':' );
        return colon == -1 ? userInfo : userInfo.substring( 0, colon );
    }

    public String getPath( ) {
        return url.getPath();
    }

    public String getProtocol( ) {
        return url.getProtocol();
    }

    public int getPort( ) {
        return url.getPort();
    }

    public String getUserInfo( ) {
        return url.getUserInfo();
    }

    public boolean hasPort( ) {
        return url.hasPort();
    }

    public SVNURL getUrl() {
        return url;
    }

    public SvnUrl appendPath(String tail) throws ConfigException {
        // The tail is treated as not URI-encoded.
        return appendPath(tail, false);
    }

    public SvnUrl appendPath(String tail, boolean uriEncoded) throws ConfigException {
        try {
            return wrap(url.appendPath(tail, uriEncoded));
        }
        catch (SVNException e) {
            throw new ConfigException(e);
        }
    }

    public SvnUrl parent() throws ConfigException {
        final String path = getPath();
        final String newPath = path.length() == 0 ? null : SVNPathUtil.removeTail(path);
        try {
            return newPath == null || "file".equals(getProtocol()) && newPath.length() == 0 ? null : new SvnUrl( url.removePathTail() );
        }
        catch (SVNException e) {
            throw new ConfigException(e);
        }
    }

    public SvnUrl getRoot() throws ConfigException {
        // The empty path is turned into null by create, so the result carries only protocol, user
        // info, host and port.
        return create(getProtocol(), getUserInfo(), getHost(), hasPort() ? getPort() : -1, "", true);
    }

    public SvnUrl withoutUserInfo() throws ConfigException {
        // User info is dropped, and getPath's value is passed with encoded set to false.
        return create(getProtocol(), null, getHost(), hasPort() ? getPort() : -1, getPath(), false);
    }

    /**
     * Only allowed for URLs with a non-empty host. A null username removes the user info, and a
     * password without a username is ignored; ("u", "p") gives user info "u:p".
     */
    public SvnUrl withCredentials(String username, String password) throws ConfigException {
        final String host = getHost();
        if (host != null && host.length() != 0) {
            StringBuilder sb = null;
            if (username != null) {
                sb = new StringBuilder();
                sb.append(username);
                if (password != null) {
                    sb = sb.append(":").append(password);
                }
            }
            return create(getProtocol(), sb == null ? null : sb.toString(), host, hasPort() ? getPort() : -1, getPath(), false);
        }
        // URLs without a host, such as local file URLs, end here.
        throw new ConfigException("Impossible to set username and password without setting host. Do you use local repository?");
    }

    public SvnUrl withPath(String newPath) throws ConfigException {
        // Unlike withoutUserInfo, newPath is passed as already encoded, so callers must supply it
        // in encoded form.
        return create(getProtocol(), getUserInfo(), getHost(), hasPort() ? getPort() : -1, newPath, true);
    }

    public static boolean isUrl( String str ) {
        return SVNPathUtil.isURL( str );
    }

    public String getDecoded( ) {
        // Decoded string form, which ChangeChecker uses when computing relative paths.
        return url.toDecodedString( );
    }

    private final SVNURL url;

}
