/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc16;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Merge-tracking queries.
 */
public class SVNDiffClient16 {

    private final ISVNAuthenticationManager authManager;
    private final ISVNOptions options;

    public SVNDiffClient16(ISVNAuthenticationManager authManager, ISVNOptions options) {
        this.authManager = authManager;
        this.options = options;
    }

    /**
     * As below, for a URL given as percent-encoded text.
     */
    public Map<String, SVNMergeRangeList> getHistoryAsMergeInfo(String url, File path, SVNRevision pegRevision,
                                                                long rangeYoungest, long rangeOldest,
                                                                SVNRepository repository, Object access) throws SVNException {
        return getHistoryAsMergeInfo(SVNURL.parseURIEncoded(url), path, pegRevision, rangeYoungest, rangeOldest,
                repository, access);
    }

    /**
     * The history of the node at url@pegRevision as mergeinfo: for each path the node lived at
     * (following copies back), the revisions it lived there, limited to rangeYoungest and, when
     * not negative, to rangeOldest.
     */
    public Map<String, SVNMergeRangeList> getHistoryAsMergeInfo(SVNURL url, File path, SVNRevision pegRevision,
                                                                long rangeYoungest, long rangeOldest,
                                                                SVNRepository repository, Object access) throws SVNException {
        SVNRepository session = repository;
        boolean own = session == null;
        if (own) {
            session = SVNRepositoryFactory.create(url);
            session.setAuthenticationManager(authManager);
        } else {
            session.setLocation(url, false);
        }
        try {
            // This stub turns a peg given as a date or as a working-copy keyword such as BASE or
            // WORKING into the latest revision, because its getNumber() is negative, whereas
            // SVNKit resolves such a peg to its actual revision number.
            long peg = pegRevision != null && pegRevision.getNumber() >= 0 ? pegRevision.getNumber() : session.getLatestRevision();
            long youngest = rangeYoungest >= 0 ? Math.min(rangeYoungest, peg) : peg;
            String rootPath = session.getRepositoryRoot(true).getPath();
            String relative = SVNPathUtil.getRelativePath(rootPath, url.getPath());
            String current = "/" + (relative == null ? "" : relative);
            final List<SVNLogEntry> history = new ArrayList<SVNLogEntry>();
            session.log(new String[] {""}, peg, 0, true, false, 0, new ISVNLogEntryHandler() {
                public void handleLogEntry(SVNLogEntry logEntry) {
                    history.add(logEntry);
                }
            });
            Map<String, SVNMergeRangeList> result = new TreeMap<String, SVNMergeRangeList>();
            long segmentEnd = youngest;
            long oldest = -1;
            boolean born = false;
            for (SVNLogEntry entry : history) {
                long revision = entry.getRevision();
                oldest = revision;
                if (revision > segmentEnd || entry.getChangedPaths() == null) {
                    continue;
                }
                SVNLogEntryPath origin = null;
                for (SVNLogEntryPath changed : entry.getChangedPaths().values()) {
                    boolean addsNode = changed.getType() == SVNLogEntryPath.TYPE_ADDED
                            || changed.getType() == SVNLogEntryPath.TYPE_REPLACED;
                    if (addsNode && SVNPathUtil.isAncestor(changed.getPath(), current)
                            && (origin == null || changed.getPath().length() > origin.getPath().length())) {
                        origin = changed;
                    }
                }
                if (origin == null) {
                    continue;
                }
                addSegment(result, current, revision, segmentEnd, rangeOldest);
                if (origin.getCopyPath() == null) {
                    born = true;
                    break;
                }
                current = origin.getCopyPath() + current.substring(origin.getPath().length());
                segmentEnd = origin.getCopyRevision();
            }
            if (!born && oldest >= 0) {
                addSegment(result, current, oldest, segmentEnd, rangeOldest);
            }
            return result;
        } finally {
            if (own) {
                session.closeSession();
            }
        }
    }

    private static void addSegment(Map<String, SVNMergeRangeList> result, String path, long start, long end, long oldest) {
        long from = oldest >= 0 ? Math.max(start, oldest) : start;
        if (from > end || from < 0) {
            return;
        }
        SVNMergeRangeList range = new SVNMergeRangeList(Math.max(from - 1, 0), end, true);
        if (from == 0 && end == 0) {
            return;
        }
        SVNMergeRangeList existing = result.get(path);
        result.put(path, existing == null ? range : existing.merge(range));
    }

    @Override
    public String toString() {
        return "diff client" + (options != null ? " with " + options : "");
    }
}
