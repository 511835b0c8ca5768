/*
 * Decides whether a log range touches a given layout. findLatestRevision opens a log request over
 * oldRev..newRev for the path and tests each entry with isRelevant. It keeps the revision of the
 * last relevant entry the iterator yields, and hasChanges reduces that to a boolean. relativePath
 * supplies the path relative to the repository root, asking the repository for its root when none
 * is passed in. isRelevant compares every changed path of an entry with the layout's branch specs
 * and then with each of its refs.
 */
package app.repo.ops;

import app.soldevel.Check;
import app.soldevel.Layout;
import app.soldevel.LogEntry;
import app.soldevel.PathUtils;
import app.soldevel.RepoAccess;
import app.author.LogOptions;
import app.svn.log.LogIterator;
import app.svn.log.LogRequest;
import app.errors.RepoException;

import java.util.Collection;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

public class ChangeChecker {

    public static boolean hasChanges( RepoAccess access,
                                      SvnUrl path,
                                      long headRev,
                                      long oldRev,
                                      long newRev,
                                      SvnUrl root,
                                      long logLimitTime,
                                      long stopOnCopy,
                                      Layout l ) throws RepoException
    {
        // -1 is the sentinel findLatestRevision returns when no relevant entry was seen, so any
        // other value means there are changes.
        return findLatestRevision( access, path, headRev, oldRev, newRev, root, logLimitTime, stopOnCopy, l ) != -1;
    }

    public static long findLatestRevision( RepoAccess access,
                                           SvnUrl path,
                                           long headRev,
                                           long oldRev,
                                           long newRev,
                                           SvnUrl root,
                                           long logLimitTime,
                                           long stopOnCopy,
                                           Layout l ) throws RepoException
    {
        // Stays -1 when the log yields nothing or no entry passes isRelevant.
        long latestRevision = -1;

            // The request combines the range, the path pegged at headRev, the path relative to
            // root, the time limit and the stop-on-copy value; the uuid argument is a fixed
            // literal.
            final LogRequest r = new LogRequest(
                        access,
                        oldRev,
                        newRev,
                        RevisionLocator.at( path, headRev ),
                        path,
                        "fake-uuid",
                        relativePath( access, root, path ),
                        logLimitTime, stopOnCopy,
                        LogOptions.DEFAULT
                );
            // The loop reads every entry and never stops early, so each later relevant entry
            // overwrites the revision kept from an earlier one.
            for ( LogIterator i = r.open(); i.hasNext(); ) {
                LogEntry e = (LogEntry) i.next();
                if ( isRelevant( e, l ) )
                    latestRevision = e.getRevision();
            }

        return latestRevision;
    }

    private static String relativePath( RepoAccess access, SvnUrl root, SvnUrl path )
            throws RepoException
    {
        // A repository handle is created for path even when root is already known; it is only
        // queried when root is null.
        SVNRepository ra = access.createRepository( path, true );
        if ( root == null ) {
            try {
                root  = SvnUrl.wrap( ra.getRepositoryRoot( true ) );
            } catch ( SVNException e ) {
                // SVNException is wrapped so callers deal with a single RepoException type.
                throw RepoException.wrap( e );
            }
        }
        // relativize receives root first and path second, in that order.
        return relativize( root, path );
    }

    private static String relativize( SvnUrl url, SvnUrl root ) {
        // Both URLs are handed over in decoded form, as produced by SvnUrl.getDecoded.
        return SVNPathUtil.getRelativePath( url.getDecoded(), root.getDecoded() );
    }


    public static boolean isRelevant( LogEntry entry, Layout layout ) {
        // Returns true at the first changed path that matches; an entry with an empty path set
        // gives false.
        for ( final String path : (Set< String >) entry.getContext().getPaths() ) {

            Check.getLogger().debug( "Checking path \"" + path + "\" for changes within layout" );
            // A path for which the layout finds a branch spec counts as relevant without looking
            // at the refs.
            if ( layout.findSpecForBranchPath( path ) != null ) {
                Check.getLogger().debug( "It is inside the layout" );
                return true;
            }
            Check.getLogger().debug( "It is not inside the layout" );

            for ( Branch m : (Collection< Branch >) layout.getAllRefs() ) {
                Check.getLogger().debug( "Checking path \"" + path + "\" for changes related to " + m );
                // Each ref path of the layout is tested against the changed path with the flag set
                // to true, unlike PathMatcher, which passes false.
                if ( PathUtils.isPathPrefix( m.getPath(), path, true ) ) {
                    Check.getLogger().debug( "The changes are related" );
                    return true;
                }
                Check.getLogger().debug( "The changes are unrelated" );
            }
        }
        return false;
    }
}
