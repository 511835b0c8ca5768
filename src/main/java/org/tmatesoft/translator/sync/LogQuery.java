/*
 * Runs a Subversion log over a whole repository and matches each log entry's changed paths to
 * configured locations. Callers register location ids under one of two log types: a location's
 * translation root or its branch paths. applyDefaults fills in the repository config and, when
 * nothing was registered, the branch paths of every location. log then opens a session at the
 * repository root and streams entries through a filtering handler built on this query, which uses
 * findLocations to map changed paths to the locations they touch.
 */
package org.tmatesoft.translator.sync;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.soldevel.PathUtils;
import app.repo.ops.Branch;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNLogClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;

public class LogQuery {

    private final AbstractRepository context;
    /**
     * Holds exactly two keys, one per supported log type, each mapped to an insertion-ordered set
     * of location ids; addPath rejects any other type.
     */
    private final Map logTypes;
    private RepositoryConfig config;
    private SVNRevision startRevision;
    private SVNRevision endRevision;
    /**
     * A negative value means no limit was set; getLimit reports every negative value as -1.
     */
    private long limit;

    public LogQuery(AbstractRepository context) {
        this.context = context;

        logTypes = new HashMap();
        logTypes.put(LogType.FROM_TRANSLATION_ROOT, new LinkedHashSet());
        logTypes.put(LogType.FROM_BRANCHES_BINDING, new LinkedHashSet());

        limit = -1L;
    }

    public RepositoryConfig getConfig() {
        return config;
    }

    public LogQuery setConfig(RepositoryConfig config) {
        this.config = config;
        return this;
    }

    public LogQuery addPath(LogType logType, String path) throws TranslatorException {
        if (!logTypes.containsKey(logType)) {
            throw TranslatorException.createFormatted("Invalid log type: %s", logType);
        }

        Set typePaths = (Set) logTypes.get(logType);
        typePaths.add(path);
        return this;
    }

    /**
     * Builds a map from root-relative path to location. For each registered log type it keeps only
     * the config locations whose id was added under that type. It needs the config to be set,
     * which applyDefaults ensures.
     */
    private Map buildLocationMap() {
        Map locations = new LinkedHashMap();
        for (Iterator i = logTypes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            LogType logType = (LogType) entry.getKey();
            Set typePaths = (Set) entry.getValue();

            Set configLocations = getConfig().getLocations();
            for (Iterator j = configLocations.iterator(); j.hasNext();) {
                ConfigLocation location = (ConfigLocation) j.next();
                if (typePaths.contains(location.getLocationId())) {
                    putLocation(location, logType, locations);
                }
            }
        }
        return locations;
    }

    /**
     * A translation-root entry keys the location by its normalized root alone, while a
     * branch-binding entry adds one key per layout branch, so one location may sit under several
     * paths. A path produced twice keeps the location put last.
     */
    private void putLocation(ConfigLocation location, LogType logType, Map locations) {
        String rootUrl = location.getTranslationRoot();
        if (logType == LogType.FROM_TRANSLATION_ROOT) {
            String normalized = joinPath(rootUrl, "");
            locations.put(normalized, location);
        } else {
            List branches = location.getLayout().getBranches();
            for (Iterator j = branches.iterator(); j.hasNext();) {
                Branch branch = (Branch) j.next();
                String normalized = joinPath(rootUrl, branch.getPath());
                locations.put(normalized, location);
            }
        }
    }

    /**
     * Merges a root and a relative path into one root-relative path without a leading slash,
     * treating null, "/", "." and "./" roots as the repository root. Example: root "." with path
     * "/trunk/" gives "trunk".
     */
    private String joinPath(String rootUrl, String path) {
        String normalizedRoot = rootUrl;
        String normalizedPath = path;

        if (null == normalizedRoot || "/".equals(normalizedRoot) ||
                ".".equals(normalizedRoot) || "./".equals(normalizedRoot)) {
            normalizedRoot = "";
        }

        if (normalizedRoot.startsWith("/")) {
            normalizedRoot = PathUtils.stripLeadingSlash(normalizedRoot);
        }

        if (normalizedPath.startsWith("/")) {
            int i = "/".length();
            normalizedPath = normalizedPath.substring(i);
        }

        if (normalizedPath.endsWith("/")) {
            int length = normalizedPath.length() - "/".length();
            normalizedPath = normalizedPath.substring(0, length);
        }

        // a trailing wildcard stands for the branch directory itself
        if (normalizedPath.endsWith("*")) {
            int length = normalizedPath.length() - "*".length();
            normalizedPath = normalizedPath.substring(0, length);
        }

        // An empty side is dropped so no stray slash appears; e.g. root "/proj" with path "" loses
        // its leading slash and returns "proj".
        if ("".equals(normalizedRoot)) {
            return normalizedPath;
        }

        if ("".equals(normalizedPath)) {
            return normalizedRoot;
        }

        return normalizedRoot + '/' + normalizedPath;
    }

    public SVNRevision getStartRevision() {
        // An unset start defaults to HEAD; log later replaces any revision that is not valid with
        // the latest revision number.
        if (startRevision == null) {
            return SVNRevision.HEAD;
        }
        return startRevision;
    }

    public LogQuery setStartRevision(SVNRevision startRevision) {
        this.startRevision = startRevision;
        return this;
    }

    public SVNRevision getEndRevision() {
        if (endRevision == null) {
            return SVNRevision.HEAD;
        }
        return endRevision;
    }

    public LogQuery setEndRevision(SVNRevision endRevision) {
        this.endRevision = endRevision;
        return this;
    }

    public long getLimit() {
        if (limit < 0) {
            return -1;
        }
        return limit;
    }

    public LogQuery setLimit(long limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Takes the config from the context when none was set. When no path was registered under
     * either type, it registers every configured location id as a branch binding. Calling it again
     * after paths exist changes nothing.
     */
    public LogQuery applyDefaults() throws TranslatorException {
        if (getConfig() == null) {
            setConfig(context.getRepositoryConfig());
        }

        boolean noPaths = true;
        for (Iterator i = logTypes.values().iterator(); i.hasNext();) {
            Set typePaths = (Set) i.next();
            if (!typePaths.isEmpty()) {
                noPaths = false;
                break;
            }
        }

        if (noPaths) {
            Set configLocations = getConfig().getLocations();
            for (Iterator i = configLocations.iterator(); i.hasNext();) {
                ConfigLocation location = (ConfigLocation) i.next();
                addPath(LogType.FROM_BRANCHES_BINDING, location.getLocationId());
            }
        }

        return this;
    }

    /**
     * Defaults are applied first, so the config and the location map built from it are ready when
     * the filter handler calls back.
     */
    public void log(ISVNLogEntryHandler handler) throws TranslatorException {
        applyDefaults();

        SVNRepository repository = null;

        try {
            repository = context.createSvnRepository(config);

            SVNClientManager clientManager = SVNClientManager.newInstance();
            SVNLogClient logClient = clientManager.getLogClient();
            logClient.setIgnoreExternals(true);

            LogEntryFilterHandler filter = new LogEntryFilterHandler(this, handler);

            ErrorLog.getInstance().logFormatted("Repository log for URL %s, from %s to %s with limit %s", repository.getLocation(),
                    getStartRevision(), getEndRevision(), getLimit());


            // Moves the session to the repository root, so the single empty relative path covers
            // the entire repository and entries report paths from the root, matching the
            // root-relative keys of the location map.
            repository.setLocation(repository.getRepositoryRoot(true), false);
            long latestRevision = repository.getLatestRevision();
            SVNRevision startRev = getStartRevision();
            SVNRevision endRev = getEndRevision();
            String[] relativePaths = {""};
            // Changed-path discovery and strict node history are both requested; findLocations
            // depends on the changed paths and throws without them. Revisions that are not valid
            // are replaced with the latest revision number read just above.
            repository.log(relativePaths, startRev.isValid() ? startRev.getNumber() : latestRevision,
                    endRev.isValid() ? endRev.getNumber() : latestRevision, true, true, getLimit(), filter);
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /**
     * Returns the locations whose registered paths the entry touches, in first-match order. The
     * location map is rebuilt on each call from the current registrations and config.
     */
    public Set findLocations(SVNLogEntry logEntry) {
        Map changedPaths = logEntry.getChangedPaths();
        if (changedPaths == null) {
            throw new IllegalArgumentException("SVN log entry should include changed paths");
        }

        Set matchedLocations = new LinkedHashSet();
        Map locationByUrl = buildLocationMap();
        for (Iterator i = changedPaths.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            String path = (String) entry.getKey();
            SVNLogEntryPath changedPath = (SVNLogEntryPath) entry.getValue();

            String normalizedPath = path;
            // Changed paths arrive with a leading slash while map keys have none, so it is
            // stripped before comparing.
            if (normalizedPath.startsWith("/")) {
                normalizedPath = PathUtils.stripLeadingSlash(normalizedPath);
            }

            for (Iterator j = locationByUrl.entrySet().iterator(); j.hasNext();) {
                Map.Entry urlEntry = (Map.Entry) j.next();
                String rootUrl = (String) urlEntry.getKey();
                ConfigLocation location = (ConfigLocation) urlEntry.getValue();
                if (pathMatches(rootUrl, normalizedPath, changedPath)) {
                    matchedLocations.add(location);
                }
            }
        }
        return matchedLocations;
    }

    // A path inside the location always matches; a parent of the location only when copied or deleted.
    private boolean pathMatches(String rootUrl, String svnPath, SVNLogEntryPath changedPath) {
        // An entry counts as copy or delete when it has a copy source path or its type is
        // deletion. Under the rule above, deleting "proj" reaches a location keyed "proj/trunk",
        // while modifying "proj" does not.
        boolean copyOrDelete = changedPath.getCopyPath() != null;
        if (!copyOrDelete) {
            copyOrDelete = changedPath.getType() == SVNLogEntryPath.TYPE_DELETED;
        }

        return PathUtils.isPathPrefix(svnPath, rootUrl, false) ||
                (PathUtils.isPathPrefix(rootUrl, svnPath, false) && copyOrDelete);
    }


}
