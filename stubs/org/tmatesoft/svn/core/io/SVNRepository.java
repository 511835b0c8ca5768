/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A session with one repository, positioned at a URL. Every operation is carried out by the
 * Subversion command-line tools (svn for reading, svnmucc for commits), whose XML output is
 * parsed here. Paths given to the methods are relative to the session URL, or to the
 * repository root when they start with '/'. A negative revision means the latest one.
 */
public class SVNRepository {

    /**
     * SVNKit takes error codes from the server's replies. This stub reads them from the tools'
     * printed error text, so an error that prints no code ends up with a generic one in
     * toErrorMessage.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("\\b([EW])(\\d{6}):");
    private static final Pattern COMMITTED = Pattern.compile("r(\\d+) committed");

    protected SVNURL location;
    private SVNURL repositoryRoot;
    private String repositoryUUID;
    private ISVNAuthenticationManager authManager;
    private SVNAuthentication sessionAuthentication;

    /**
     * Unlike SVNKit, where SVNRepository is abstract and each protocol has its own subclass that
     * speaks to the server directly, this stub is a concrete class that runs the svn and svnmucc
     * programs for every call. Those programs must be installed, and no connection stays open
     * between calls.
     */
    protected SVNRepository(SVNURL location) {
        this.location = location;
    }

    public SVNURL getLocation() {
        return location;
    }

    /**
     * Moves the session to another URL. The known repository root is kept when the new URL
     * lies below it and reconnecting is not forced.
     */
    public void setLocation(SVNURL url, boolean forceReconnect) throws SVNException {
        if (url == null) {
            return;
        }
        if (forceReconnect || repositoryRoot == null
                || !SVNPathUtil.isWithinBasePath(repositoryRoot.toDecodedString(), url.toDecodedString())) {
            repositoryRoot = null;
            repositoryUUID = null;
            sessionAuthentication = null;
        }
        location = url;
    }

    public void setAuthenticationManager(ISVNAuthenticationManager authManager) {
        this.authManager = authManager;
        this.sessionAuthentication = null;
    }

    /**
     * Forgets what the session learnt, including accepted credentials.
     */
    public void closeSession() {
        // SVNKit closes the open connection here. This stub keeps no connection, so only the
        // remembered credentials are dropped, and the known root and UUID stay.
        sessionAuthentication = null;
    }

    /**
     * The repository root; without forcing, only what is already known (possibly null).
     */
    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        if (forceConnection && repositoryRoot == null) {
            testConnection();
        }
        return repositoryRoot;
    }

    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        if (forceConnection && repositoryUUID == null) {
            testConnection();
        }
        return repositoryUUID;
    }

    /**
     * Reads root URL and UUID from the repository. When the session URL does not exist in the
     * latest revision, its parents are asked instead.
     */
    public void testConnection() throws SVNException {
        SVNURL url = location;
        SVNException first = null;
        while (true) {
            try {
                Element entry = firstElement(infoXml(url, -1), "entry");
                Element repository = child(entry, "repository");
                repositoryRoot = SVNURL.parseURIEncoded(text(child(repository, "root")));
                repositoryUUID = text(child(repository, "uuid"));
                return;
            } catch (SVNException e) {
                if (first == null) {
                    first = e;
                }
                if (!isNotFound(e) || url.getPath().length() == 0) {
                    throw first;
                }
                url = url.removePathTail();
            }
        }
    }

    public long getLatestRevision() throws SVNException {
        Element entry = firstElement(infoXml(getRepositoryRoot(true), -1), "entry");
        return Long.parseLong(entry.getAttribute("revision"));
    }

    public SVNNodeKind checkPath(String path, long revision) throws SVNException {
        SVNDirEntry entry = info(path, revision);
        return entry == null ? SVNNodeKind.NONE : entry.getKind();
    }

    /**
     * The node at the path, or null when there is none in that revision.
     */
    public SVNDirEntry info(String path, long revision) throws SVNException {
        SVNURL url = urlOf(path);
        Document doc;
        try {
            doc = infoXml(url, revision);
        } catch (SVNException e) {
            if (isNotFound(e)) {
                return null;
            }
            throw e;
        }
        Element entry = firstElement(doc, "entry");
        if (entry == null) {
            return null;
        }
        Element commit = child(entry, "commit");
        String name = SVNPathUtil.tail(url.getPath());
        SVNURL root = getRepositoryRoot(false);
        Element repository = child(entry, "repository");
        if (root == null && repository != null) {
            repositoryRoot = SVNURL.parseURIEncoded(text(child(repository, "root")));
            repositoryUUID = text(child(repository, "uuid"));
        }
        // The size is always -1 here. In SVNKit, info on a file reports the file's size.
        return new SVNDirEntry(url, repositoryRoot, name, SVNNodeKind.parseKind(entry.getAttribute("kind")), -1,
                commit == null ? -1 : parseLong(commit.getAttribute("revision")),
                commit == null ? null : parseDate(text(child(commit, "date"))),
                commit == null ? null : text(child(commit, "author")));
    }

    /**
     * Lists the directory into the collection (a new list when null) and fills in its
     * properties when a property set is given.
     */
    public Collection getDir(String path, long revision, SVNProperties properties, Collection dirEntries)
            throws SVNException {
        final Collection result = dirEntries == null ? new ArrayList() : dirEntries;
        getDir(path, revision, properties, new ISVNDirEntryHandler() {
            public void handleDirEntry(SVNDirEntry dirEntry) {
                result.add(dirEntry);
            }
        });
        return result;
    }

    /**
     * Hands each entry of the directory to the handler (when given), fills in the directory's
     * properties (when a set is given) and returns the revision that was listed.
     */
    public long getDir(String path, long revision, SVNProperties properties, ISVNDirEntryHandler handler)
            throws SVNException {
        long rev = revision < 0 ? getLatestRevision() : revision;
        SVNURL url = urlOf(path);
        if (properties != null) {
            Map<String, Map<String, SVNPropertyValue>> props = propList(url, rev, false);
            for (Map<String, SVNPropertyValue> values : props.values()) {
                for (Map.Entry<String, SVNPropertyValue> value : values.entrySet()) {
                    properties.put(value.getKey(), value.getValue());
                }
            }
        }
        if (handler != null) {
            for (SVNDirEntry entry : list(url, rev, SVNDepth.IMMEDIATES)) {
                handler.handleDirEntry(entry);
            }
        }
        return rev;
    }

    /**
     * The directory itself (null when there is nothing at the path), with its entries added to
     * the collection when it is a directory.
     */
    public SVNDirEntry getDir(String path, long revision, boolean includeCommitMessages, Collection entries)
            throws SVNException {
        // includeCommitMessages is ignored in this stub, so the entries never carry a commit
        // message. SVNKit fills the messages in when it is true.
        SVNDirEntry self = info(path, revision);
        if (self == null || self.getKind() != SVNNodeKind.DIR) {
            return self;
        }
        if (entries != null) {
            entries.addAll(list(urlOf(path), revision, SVNDepth.IMMEDIATES));
        }
        return self;
    }

    public SVNProperties getRevisionProperties(long revision, SVNProperties properties) throws SVNException {
        SVNProperties result = properties == null ? new SVNProperties() : properties;
        List<String> args = new ArrayList<String>();
        args.add("proplist");
        args.add("--revprop");
        args.add("-r");
        args.add(revisionArg(revision));
        args.add("-v");
        args.add("--xml");
        args.add(getRepositoryRoot(true).toString());
        Document doc = parseXml(svn(args).stdout);
        for (Element property : elements(doc.getDocumentElement(), "property")) {
            result.put(property.getAttribute("name"), propertyValue(property));
        }
        return result;
    }

    /**
     * Sets (or with a null value deletes) a revision property; the repository's
     * pre-revprop-change hook decides whether this is allowed.
     */
    public void setRevisionPropertyValue(long revision, String propertyName, SVNPropertyValue propertyValue)
            throws SVNException {
        List<String> args = new ArrayList<String>();
        File valueFile = null;
        try {
            if (propertyValue == null) {
                args.add("propdel");
                args.add(propertyName);
            } else {
                valueFile = writeTemp(propertyValue.getBytes());
                args.add("propset");
                args.add(propertyName);
                args.add("-F");
                args.add(valueFile.getAbsolutePath());
            }
            args.add("--revprop");
            args.add("-r");
            args.add(revisionArg(revision));
            args.add(getRepositoryRoot(true).toString());
            svn(args);
        } finally {
            SVNFileUtil.deleteAll(valueFile, true);
        }
    }

    /**
     * Runs a history query over the given paths (relative to the session URL) from start to end
     * revision, in that order, and returns how many revisions were handed to the handler.
     */
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath,
                    boolean strictNode, long limit, ISVNLogEntryHandler handler) throws SVNException {
        long start = startRevision < 0 ? getLatestRevision() : startRevision;
        long end = endRevision < 0 ? getLatestRevision() : endRevision;
        long peg = Math.max(start, end);
        List<String> args = new ArrayList<String>();
        args.add("log");
        args.add("--xml");
        args.add("--with-all-revprops");
        if (changedPath) {
            args.add("-v");
        }
        if (strictNode) {
            args.add("--stop-on-copy");
        }
        if (limit > 0) {
            args.add("-l");
            args.add(String.valueOf(limit));
        }
        args.add("-r");
        args.add(start + ":" + end);
        List<String> relative = new ArrayList<String>();
        if (targetPaths != null) {
            for (String p : targetPaths) {
                if (p != null && p.length() > 0) {
                    relative.add(p);
                }
            }
        }
        if (relative.size() == 1 && (targetPaths.length == 1)) {
            args.add(pegged(urlOf(relative.get(0)), peg));
        } else {
            args.add(pegged(location, peg));
            for (String p : relative) {
                args.add(p.startsWith("/") ? relativeToLocation(p) : p);
            }
        }
        Document doc = parseXml(svn(args).stdout);
        long count = 0;
        for (Element logEntry : elements(doc.getDocumentElement(), "logentry")) {
            if (handler != null) {
                handler.handleLogEntry(toLogEntry(logEntry, changedPath));
            }
            count++;
        }
        return count;
    }

    /**
     * The first revision after the peg revision, up to the end revision, in which the path (or a
     * parent of it) was deleted or replaced; -1 when there is none.
     */
    public long getDeletedRevision(String path, long pegRevision, long endRevision) throws SVNException {
        long end = endRevision < 0 ? getLatestRevision() : endRevision;
        if (pegRevision >= end) {
            return -1;
        }
        String repoPath = repositoryPath(path);
        List<String> args = new ArrayList<String>();
        args.add("log");
        args.add("--xml");
        args.add("-q");
        args.add("-v");
        args.add("-r");
        args.add((pegRevision + 1) + ":" + end);
        args.add(pegged(getRepositoryRoot(true), end));
        Document doc = parseXml(svn(args).stdout);
        for (Element logEntry : elements(doc.getDocumentElement(), "logentry")) {
            for (Element changed : elements(logEntry, "path")) {
                String action = changed.getAttribute("action");
                String changedPath = text(changed);
                if (("D".equals(action) || "R".equals(action)) && SVNPathUtil.isAncestor(changedPath, repoPath)) {
                    return Long.parseLong(logEntry.getAttribute("revision"));
                }
            }
        }
        return -1;
    }

    /**
     * An editor whose edit, when closed, is committed as one new revision with the message and
     * revision properties given. Lock tokens and the workspace mediator are not used.
     */
    public ISVNEditor getCommitEditor(String logMessage, Map locks, boolean keepLocks,
                                      SVNProperties revisionProperties, Object mediator) throws SVNException {
        // keepLocks is ignored as well. No locks are released or kept by the commit, unlike
        // SVNKit, where it decides whether the commit releases them.
        getRepositoryRoot(true);
        return new CommitEditor(logMessage, revisionProperties);
    }

    /**
     * Brings the client's state, as told to the reporter, to the given revision of the session
     * URL, describing the changes to the editor. Copy sources are not sent: added nodes come
     * with their full content.
     */
    public void update(long revision, String target, SVNDepth depth, boolean sendCopyFromArgs,
                       ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
        drive(null, revision, target, depth, reporter, editor, true);
    }

    /**
     * Like update, but towards the tree at another URL.
     */
    public void update(SVNURL url, long revision, String target, SVNDepth depth, ISVNReporterBaton reporter,
                       ISVNEditor editor) throws SVNException {
        drive(url, revision, target, depth, reporter, editor, true);
    }

    /**
     * Like update, but file contents are not sent: a changed file gets applyTextDelta and
     * textDeltaEnd without windows.
     */
    public void status(long revision, String target, SVNDepth depth, ISVNReporterBaton reporter, ISVNEditor editor)
            throws SVNException {
        drive(null, revision, target, depth, reporter, editor, false);
    }

    // ------------------------------------------------------------------------------------------
    // Paths and URLs

    protected SVNURL urlOf(String path) throws SVNException {
        if (path == null || path.length() == 0) {
            return location;
        }
        if (path.startsWith("/")) {
            return getRepositoryRoot(true).appendPath(path.substring(1), false);
        }
        return location.appendPath(path, false);
    }

    /**
     * The absolute repository path ("/trunk/a") of a path given to a method.
     */
    protected String repositoryPath(String path) throws SVNException {
        String rootPath = getRepositoryRoot(true).getPath();
        String full = urlOf(path).getPath();
        String relative = SVNPathUtil.getRelativePath(rootPath, full);
        return "/" + (relative == null ? "" : relative);
    }

    private String relativeToLocation(String absolutePath) throws SVNException {
        String rootPath = getRepositoryRoot(true).getPath();
        String locationRelative = SVNPathUtil.getRelativePath(rootPath, location.getPath());
        String relative = SVNPathUtil.getRelativePath("/" + locationRelative, absolutePath);
        return relative == null ? absolutePath.substring(1) : relative;
    }

    protected static String revisionArg(long revision) {
        return revision < 0 ? "HEAD" : String.valueOf(revision);
    }

    protected static String pegged(SVNURL url, long revision) {
        return url.toString() + "@" + revisionArg(revision);
    }

    // ------------------------------------------------------------------------------------------
    // Reading

    private Document infoXml(SVNURL url, long revision) throws SVNException {
        List<String> args = new ArrayList<String>();
        args.add("info");
        args.add("--xml");
        args.add(pegged(url, revision));
        return parseXml(svn(args).stdout);
    }

    /**
     * Entries below the URL (to the depth given), with paths relative to it.
     */
    private List<SVNDirEntry> list(SVNURL url, long revision, SVNDepth depth) throws SVNException {
        List<String> args = new ArrayList<String>();
        args.add("list");
        args.add("--xml");
        args.add("--depth");
        args.add(depth.getName());
        args.add(pegged(url, revision));
        Document doc = parseXml(svn(args).stdout);
        List<SVNDirEntry> result = new ArrayList<SVNDirEntry>();
        for (Element entry : elements(doc.getDocumentElement(), "entry")) {
            String relPath = text(child(entry, "name"));
            Element commit = child(entry, "commit");
            String size = text(child(entry, "size"));
            SVNDirEntry dirEntry = new SVNDirEntry(url.appendPath(relPath, false), repositoryRoot,
                    SVNPathUtil.tail(relPath), SVNNodeKind.parseKind(entry.getAttribute("kind")),
                    size == null ? 0 : parseLong(size),
                    commit == null ? -1 : parseLong(commit.getAttribute("revision")),
                    commit == null ? null : parseDate(text(child(commit, "date"))),
                    commit == null ? null : text(child(commit, "author")));
            dirEntry.setRelativePath(relPath);
            result.add(dirEntry);
        }
        return result;
    }

    /**
     * Properties of the node at the URL (and of all below it when recursive), keyed by path
     * relative to the URL.
     */
    private Map<String, Map<String, SVNPropertyValue>> propList(SVNURL url, long revision, boolean recursive)
            throws SVNException {
        List<String> args = new ArrayList<String>();
        args.add("proplist");
        args.add("-v");
        args.add("--xml");
        if (recursive) {
            args.add("-R");
        }
        args.add(pegged(url, revision));
        Document doc = parseXml(svn(args).stdout);
        Map<String, Map<String, SVNPropertyValue>> result = new TreeMap<String, Map<String, SVNPropertyValue>>();
        String base = url.toDecodedString();
        for (Element target : elements(doc.getDocumentElement(), "target")) {
            String targetPath = SVNEncodingUtil.uriDecode(target.getAttribute("path"));
            String relative = SVNPathUtil.getRelativePath(base, targetPath);
            if (relative == null) {
                continue;
            }
            Map<String, SVNPropertyValue> values = new TreeMap<String, SVNPropertyValue>();
            for (Element property : elements(target, "property")) {
                values.put(property.getAttribute("name"), propertyValue(property));
            }
            result.put(relative, values);
        }
        return result;
    }

    private byte[] cat(SVNURL url, long revision) throws SVNException {
        List<String> args = new ArrayList<String>();
        args.add("cat");
        args.add("--ignore-keywords");
        args.add(pegged(url, revision));
        return svn(args).stdout;
    }

    private SVNLogEntry toLogEntry(Element logEntry, boolean changedPath) {
        long revision = parseLong(logEntry.getAttribute("revision"));
        SVNProperties revprops = new SVNProperties();
        String author = text(child(logEntry, "author"));
        String date = text(child(logEntry, "date"));
        String message = text(child(logEntry, "msg"));
        if (author != null) {
            revprops.put(SVNRevisionProperty.AUTHOR, author);
        }
        if (date != null) {
            revprops.put(SVNRevisionProperty.DATE, date);
        }
        if (message != null) {
            revprops.put(SVNRevisionProperty.LOG, message);
        }
        Element revpropsElement = child(logEntry, "revprops");
        if (revpropsElement != null) {
            for (Element property : elements(revpropsElement, "property")) {
                revprops.put(property.getAttribute("name"), propertyValue(property));
            }
        }
        Map<String, SVNLogEntryPath> paths = null;
        if (changedPath) {
            paths = new LinkedHashMap<String, SVNLogEntryPath>();
            Element pathsElement = child(logEntry, "paths");
            if (pathsElement != null) {
                for (Element p : elements(pathsElement, "path")) {
                    String path = text(p);
                    String action = p.getAttribute("action");
                    String copyPath = p.hasAttribute("copyfrom-path") ? p.getAttribute("copyfrom-path") : null;
                    long copyRev = p.hasAttribute("copyfrom-rev") ? parseLong(p.getAttribute("copyfrom-rev")) : -1;
                    paths.put(path, new SVNLogEntryPath(path, action.length() > 0 ? action.charAt(0) : '?', copyPath,
                            copyRev, SVNNodeKind.parseKind(p.getAttribute("kind"))));
                }
            }
        }
        return new SVNLogEntry(paths, revision, revprops);
    }

    // ------------------------------------------------------------------------------------------
    // Running the tools

    /**
     * What a finished tool printed.
     */
    protected static final class Output {
        public final byte[] stdout;
        public final String stderr;

        Output(byte[] stdout, String stderr) {
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }

    protected Output svn(List<String> args) throws SVNException {
        return runWithCredentials("svn", args);
    }

    /**
     * Runs svn or svnmucc against this repository. Remote repositories are first tried with
     * the credentials accepted earlier in the session (or none); when the server refuses, the
     * authentication manager is asked for credentials one after the other and told which were
     * accepted. Commits to local repositories take their author from the manager's user name, which
     * svn is told not to cache.
     */
    protected Output runWithCredentials(String tool, List<String> args) throws SVNException {
        SVNURL url = repositoryRoot != null ? repositoryRoot : location;
        if ("file".equals(url.getProtocol())) {
            List<String> command = new ArrayList<String>();
            command.add(tool);
            command.add("--non-interactive");
            if ("svnmucc".equals(tool) || args.contains("--revprop")) {
                String author = localAuthor(url);
                if (author != null) {
                    command.add("--no-auth-cache");
                    command.add("--username");
                    command.add(author);
                }
            }
            command.addAll(args);
            return run(command, null, true);
        }
        String kind = url.getProtocol().startsWith("svn+") ? ISVNAuthenticationManager.SSH : ISVNAuthenticationManager.PASSWORD;
        String realm = "<" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + ">";
        SVNAuthentication auth = sessionAuthentication;
        boolean fresh = false;
        boolean asked = false;
        if (auth == null && authManager != null && authManager.isAuthenticationForced()) {
            auth = nextAuthentication(kind, realm, url, false);
            asked = true;
            fresh = auth != null;
        }
        while (true) {
            List<String> command = new ArrayList<String>();
            command.add(tool);
            command.add("--non-interactive");
            Map<String, String> env = new LinkedHashMap<String, String>();
            addCredentials(command, env, auth, url);
            addProxy(command, url);
            command.addAll(args);
            Output output = run(command, env, false);
            if (output.stdout != null) {
                if (fresh && authManager != null) {
                    authManager.acknowledgeAuthentication(true, kind, realm, null, auth);
                }
                sessionAuthentication = auth;
                return output;
            }
            SVNErrorMessage error = toErrorMessage(output.stderr, url);
            if (!error.getErrorCode().isAuthentication() || authManager == null) {
                throw toException(error);
            }
            if (auth != null && fresh) {
                authManager.acknowledgeAuthentication(false, kind, realm, error, auth);
            }
            auth = nextAuthentication(kind, realm, url, asked);
            asked = true;
            fresh = true;
            if (auth == null) {
                throw new SVNAuthenticationException(error);
            }
        }
    }

    private SVNAuthentication nextAuthentication(String kind, String realm, SVNURL url, boolean asked) throws SVNException {
        try {
            return asked ? authManager.getNextAuthentication(kind, realm, url)
                    : authManager.getFirstAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException e) {
            return null;
        } catch (SVNCancelException e) {
            return null;
        }
    }

    private String localAuthor(SVNURL url) throws SVNException {
        if (authManager == null) {
            return null;
        }
        String realm = url.toString();
        try {
            SVNAuthentication auth = authManager.getFirstAuthentication(ISVNAuthenticationManager.USERNAME, realm, url);
            if (auth != null && auth.getUserName() != null && auth.getUserName().length() > 0) {
                authManager.acknowledgeAuthentication(true, ISVNAuthenticationManager.USERNAME, realm, null, auth);
                return auth.getUserName();
            }
        } catch (SVNAuthenticationException e) {
            return null;
        } catch (SVNCancelException e) {
            return null;
        }
        return null;
    }

    private static void addCredentials(List<String> command, Map<String, String> env, SVNAuthentication auth, SVNURL url) {
        if (auth == null) {
            return;
        }
        command.add("--no-auth-cache");
        if (auth.getUserName() != null) {
            command.add("--username");
            command.add(auth.getUserName());
        }
        if (auth instanceof SVNPasswordAuthentication) {
            command.add("--password");
            command.add(((SVNPasswordAuthentication) auth).getPassword());
        } else if (auth instanceof SVNSSHAuthentication) {
            SVNSSHAuthentication ssh = (SVNSSHAuthentication) auth;
            StringBuilder tunnel = new StringBuilder("ssh -q -o BatchMode=yes");
            int port = ssh.getPortNumber() > 0 ? ssh.getPortNumber() : (url.hasPort() ? url.getPort() : -1);
            if (port > 0) {
                tunnel.append(" -p ").append(port);
            }
            if (ssh.getPrivateKeyFile() != null) {
                tunnel.append(" -i ").append(ssh.getPrivateKeyFile().getAbsolutePath());
            }
            if (ssh.getUserName() != null) {
                tunnel.append(" -l ").append(ssh.getUserName());
            }
            env.put("SVN_SSH", tunnel.toString());
        }
    }

    private void addProxy(List<String> command, SVNURL url) throws SVNException {
        if (authManager == null || !url.getProtocol().startsWith("http")) {
            return;
        }
        ISVNProxyManager proxy = authManager.getProxyManager(url);
        if (proxy == null || proxy.getProxyHost() == null) {
            return;
        }
        command.add("--config-option");
        command.add("servers:global:http-proxy-host=" + proxy.getProxyHost());
        command.add("--config-option");
        command.add("servers:global:http-proxy-port=" + proxy.getProxyPort());
        if (proxy.getProxyUserName() != null) {
            command.add("--config-option");
            command.add("servers:global:http-proxy-username=" + proxy.getProxyUserName());
        }
        if (proxy.getProxyPassword() != null) {
            command.add("--config-option");
            command.add("servers:global:http-proxy-password=" + proxy.getProxyPassword());
        }
    }

    /**
     * Runs a command with a UTF-8 locale and reads all it prints. A non-zero exit is thrown as
     * an {@link SVNException} when asked, else given back with null standard output.
     */
    protected Output run(List<String> command, Map<String, String> env, boolean throwOnError) throws SVNException {
        SVNDebugLog.getDefaultLog().logFine(SVNLogType.NETWORK, "exec: " + describe(command));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("LC_ALL", "C.UTF-8");
        if (env != null) {
            builder.environment().putAll(env);
        }
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int status;
        try {
            status = SVNFileUtil.exec(builder, output, errors).exitValue();
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.EXTERNAL_PROGRAM,
                    "Cannot run '" + command.get(0) + "' (is the Subversion command-line client installed?): " + e.getMessage()), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
        }
        String stderr = new String(errors.toByteArray(), StandardCharsets.UTF_8);
        if (status == 0) {
            return new Output(output.toByteArray(), stderr);
        }
        SVNDebugLog.getDefaultLog().logFine(SVNLogType.NETWORK, command.get(0) + " failed (" + status + "): " + stderr.trim());
        if (throwOnError) {
            throw toException(toErrorMessage(stderr, location));
        }
        return new Output(null, stderr);
    }

    private static String describe(List<String> command) {
        StringBuilder out = new StringBuilder();
        boolean hide = false;
        for (String part : command) {
            out.append(out.length() == 0 ? "" : " ").append(hide ? "******" : part);
            hide = part.equals("--password");
        }
        return out.toString();
    }

    /**
     * The error code is taken from the tool's "svn: E160013:" lines: a missing path counts as
     * FS_NOT_FOUND, otherwise the last (most specific) code is used.
     */
    protected static SVNErrorMessage toErrorMessage(String stderr, SVNURL url) {
        String message = stderr == null ? "" : stderr.trim();
        Matcher m = ERROR_CODE.matcher(message);
        int last = -1;
        boolean notFound = false;
        while (m.find()) {
            int code = Integer.parseInt(m.group(2));
            if (code == 160013 || (code == 170000 && message.contains("non-existent")) || code == 150000) {
                notFound = true;
            }
            if (m.group(1).equals("E")) {
                last = code;
            }
        }
        SVNErrorCode code;
        if (notFound && (last < 0 || last == 200009 || last == 160013 || last == 170000 || last == 150000)) {
            code = SVNErrorCode.FS_NOT_FOUND;
        } else if (last > 0 && last < 100000) {
            code = url != null && url.getProtocol().startsWith("svn") ? SVNErrorCode.RA_SVN_IO_ERROR : SVNErrorCode.IO_ERROR;
        } else if (last > 0) {
            code = SVNErrorCode.getErrorCode(last);
        } else {
            code = url != null && url.getProtocol().startsWith("svn") ? SVNErrorCode.RA_SVN_IO_ERROR : SVNErrorCode.UNKNOWN;
        }
        return SVNErrorMessage.create(code, message.length() == 0 ? code.getDescription() : message);
    }

    protected static SVNException toException(SVNErrorMessage error) {
        if (error.getErrorCode().equals(SVNErrorCode.CANCELLED)) {
            return new SVNCancelException(error);
        }
        if (error.getErrorCode().isAuthentication()) {
            return new SVNAuthenticationException(error);
        }
        return new SVNException(error);
    }

    protected static boolean isNotFound(SVNException e) {
        SVNErrorCode code = e.getErrorMessage().getErrorCode();
        return code.equals(SVNErrorCode.FS_NOT_FOUND) || code.equals(SVNErrorCode.ENTRY_NOT_FOUND);
    }

    protected static File writeTemp(byte[] data) throws SVNException {
        File file = SVNFileUtil.createTempFile("svn-value", ".tmp");
        OutputStream out = SVNFileUtil.openFileForWriting(file);
        try {
            out.write(data);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e));
        } finally {
            SVNFileUtil.closeFile(out);
        }
        return file;
    }

    // ------------------------------------------------------------------------------------------
    // XML

    private static Document parseXml(byte[] xml) throws SVNException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_SVN_MALFORMED_DATA,
                    "Cannot parse the output of svn: " + e.getMessage()), e);
        }
    }

    private static Element firstElement(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    private static SVNPropertyValue propertyValue(Element property) {
        String name = property.getAttribute("name");
        if ("base64".equals(property.getAttribute("encoding"))) {
            byte[] data = Base64.getMimeDecoder().decode(property.getTextContent());
            return SVNPropertyValue.create(name, data);
        }
        return SVNPropertyValue.create(property.getTextContent());
    }

    private static long parseLong(String text) {
        try {
            return text == null || text.length() == 0 ? -1 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Date parseDate(String text) {
        return text == null ? null : SVNDate.parseDate(text);
    }

    // ------------------------------------------------------------------------------------------
    // Commits

    /**
     * Sets a revision property that was meant to be part of a just finished commit (svn:date,
     * svn:author), which the commit tool cannot set itself. Remote repositories need a
     * pre-revprop-change hook that allows it.
     */
    protected void setCommitProperty(long revision, String name, SVNPropertyValue value) throws SVNException {
        setRevisionPropertyValue(revision, name, value);
    }

    /**
     * Called after a commit with the repository paths of the files it wrote, so that local
     * repositories can act on them.
     */
    protected void afterCommit(long revision, List<String> committedFiles) throws SVNException {
        SVNDebugLog.getDefaultLog().logFine(SVNLogType.DEFAULT, "committed r" + revision + ": " + committedFiles);
    }

    /**
     * Collects the edit and commits it with one svnmucc run when closed. New texts are taken
     * from the delta windows, which carry the whole new content.
     */
    private final class CommitEditor implements ISVNEditor {

        private final String message;
        private final SVNProperties revisionProperties;
        private final List<String> actions = new ArrayList<String>();
        private final List<File> tempFiles = new ArrayList<File>();
        private final List<String> dirs = new ArrayList<String>();
        private final Map<String, FileState> files = new LinkedHashMap<String, FileState>();
        private final List<String> committedFiles = new ArrayList<String>();
        private long baseRevision = -1;
        private String editedDir = "";

        CommitEditor(String message, SVNProperties revisionProperties) {
            this.message = message == null ? "" : message;
            this.revisionProperties = revisionProperties;
        }

        private String url(String path) throws SVNException {
            return urlOf(path).toString();
        }

        private String copySource(String copyFromPath, long copyFromRevision) throws SVNException {
            String source;
            if (SVNPathUtil.isURL(copyFromPath)) {
                source = copyFromPath;
            } else {
                String p = copyFromPath.startsWith("/") ? copyFromPath.substring(1) : copyFromPath;
                source = getRepositoryRoot(true).appendPath(p, false).toString();
            }
            return source;
        }

        public void targetRevision(long revision) {
            baseRevision = revision;
        }

        public void openRoot(long revision) {
            if (revision >= 0) {
                baseRevision = revision;
            }
            dirs.add("");
        }

        /**
         * The entry's revision is ignored. The only out-of-date check is the one base revision
         * passed to the whole svnmucc run with -r. In SVNKit, each deleted or opened entry's
         * revision is sent to the server for its own check.
         */
        public void deleteEntry(String path, long revision) throws SVNException {
            actions.add("rm");
            actions.add(url(path));
        }

        public void absentDir(String path) {
            SVNDebugLog.getDefaultLog().logFine(SVNLogType.DEFAULT, "absent directory " + path + " left out of commit");
        }

        public void absentFile(String path) {
            SVNDebugLog.getDefaultLog().logFine(SVNLogType.DEFAULT, "absent file " + path + " left out of commit");
        }

        public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
            if (copyFromPath != null) {
                actions.add("cp");
                actions.add(revisionArg(copyFromRevision));
                actions.add(copySource(copyFromPath, copyFromRevision));
                actions.add(url(path));
            } else {
                actions.add("mkdir");
                actions.add(url(path));
            }
            dirs.add(path);
        }

        /**
         * As in deleteEntry, the revision is ignored here and in openFile. A directory or file
         * that changed after it was opened's revision is not detected for that path alone.
         */
        public void openDir(String path, long revision) {
            dirs.add(path);
            editedDir = path;
        }

        public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
            if (dirs.isEmpty()) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "No directory is open"));
            }
            propertyAction(dirs.get(dirs.size() - 1), name, value);
        }

        private void propertyAction(String path, String name, SVNPropertyValue value) throws SVNException {
            if (name.startsWith("svn:entry:") || name.startsWith("svn:wc:")) {
                return;
            }
            if (value == null) {
                actions.add("propdel");
                actions.add(name);
                actions.add(url(path));
            } else {
                File valueFile = writeTemp(value.getBytes());
                tempFiles.add(valueFile);
                actions.add("propsetf");
                actions.add(name);
                actions.add(valueFile.getAbsolutePath());
                actions.add(url(path));
            }
        }

        public void closeDir() {
            if (!dirs.isEmpty()) {
                dirs.remove(dirs.size() - 1);
            }
        }

        public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
            FileState state = new FileState(true);
            if (copyFromPath != null) {
                actions.add("cp");
                actions.add(revisionArg(copyFromRevision));
                actions.add(copySource(copyFromPath, copyFromRevision));
                actions.add(url(path));
                state.added = false;
            }
            files.put(path, state);
        }

        public void openFile(String path, long revision) {
            files.put(path, new FileState(false));
        }

        public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
            state(path).properties.put(propertyName, propertyValue);
        }

        private FileState state(String path) {
            FileState state = files.get(path);
            if (state == null) {
                state = new FileState(false);
                files.put(path, state);
            }
            return state;
        }

        public void applyTextDelta(String path, String baseChecksum) throws SVNException {
            FileState state = state(path);
            state.text = SVNFileUtil.createTempFile("svn-text", ".tmp");
            tempFiles.add(state.text);
            state.out = SVNFileUtil.openFileForWriting(state.text);
        }

        public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
            FileState state = state(path);
            if (state.out == null) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "applyTextDelta was not called for " + path));
            }
            try {
                state.out.write(diffWindow.getNewData());
            } catch (IOException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e));
            }
            return SVNFileUtil.DUMMY_OUT;
        }

        public void textDeltaEnd(String path) {
            FileState state = state(path);
            SVNFileUtil.closeFile(state.out);
            state.out = null;
        }

        public void closeFile(String path, String textChecksum) throws SVNException {
            FileState state = state(path);
            SVNFileUtil.closeFile(state.out);
            state.out = null;
            if (state.text == null && state.added) {
                state.text = writeTemp(new byte[0]);
                tempFiles.add(state.text);
            }
            if (state.text != null) {
                if (textChecksum != null) {
                    String exact = checksumOf(state.text);
                    if (!textChecksum.equalsIgnoreCase(exact)) {
                        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CHECKSUM_MISMATCH,
                                "Checksum mismatch for '" + path + "': expected " + textChecksum + ", actual " + exact));
                    }
                }
                actions.add("put");
                actions.add(state.text.getAbsolutePath());
                actions.add(url(path));
                committedFiles.add(repositoryPath(path));
            }
            for (Map.Entry<String, SVNPropertyValue> property : state.properties.entrySet()) {
                propertyAction(path, property.getKey(), property.getValue());
            }
            files.remove(path);
        }

        private String checksumOf(File file) throws SVNException {
            InputStream in = SVNFileUtil.openFileForReading(file);
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    digest.update(buffer, 0, n);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
                }
                return hex.toString();
            } catch (IOException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            } finally {
                SVNFileUtil.closeFile(in);
            }
        }

        /**
         * Commits the collected actions. An edit without changes still makes a revision, as
         * Subversion does: a property is set on the last opened directory and deleted again.
         */
        public SVNCommitInfo closeEdit() throws SVNException {
            try {
                if (actions.isEmpty()) {
                    actions.addAll(Arrays.asList("propset", "empty-commit", "*", url(editedDir), "propdel", "empty-commit", url(editedDir)));
                }
                File messageFile = writeTemp(message.getBytes(StandardCharsets.UTF_8));
                tempFiles.add(messageFile);
                List<String> args = new ArrayList<String>();
                args.add("-F");
                args.add(messageFile.getAbsolutePath());
                Map<String, String> lateProperties = new LinkedHashMap<String, String>();
                if (revisionProperties != null) {
                    for (String name : revisionProperties.nameSet()) {
                        String value = revisionProperties.getStringValue(name);
                        if (SVNRevisionProperty.DATE.equals(name) || SVNRevisionProperty.AUTHOR.equals(name)) {
                            lateProperties.put(name, value);
                        } else if (value != null) {
                            args.add("--with-revprop");
                            args.add(name + "=" + value);
                        }
                    }
                }
                if (baseRevision >= 0) {
                    args.add("-r");
                    args.add(String.valueOf(baseRevision));
                }
                args.addAll(actions);
                Output output = runWithCredentials("svnmucc", args);
                String printed = new String(output.stdout, StandardCharsets.UTF_8);
                Matcher m = COMMITTED.matcher(printed);
                if (!m.find()) {
                    throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN,
                            "Cannot find the new revision in the output of svnmucc: " + printed.trim()));
                }
                long revision = Long.parseLong(m.group(1));
                for (Map.Entry<String, String> property : lateProperties.entrySet()) {
                    try {
                        setCommitProperty(revision, property.getKey(), SVNPropertyValue.create(property.getValue()));
                    } catch (SVNException e) {
                        SVNDebugLog.getDefaultLog().logError(SVNLogType.DEFAULT, "Cannot set " + property.getKey()
                                + " of r" + revision + ": " + e.getMessage());
                    }
                }
                afterCommit(revision, committedFiles);
                SVNProperties stored = getRevisionProperties(revision, null);
                String date = stored.getStringValue(SVNRevisionProperty.DATE);
                return new SVNCommitInfo(revision, stored.getStringValue(SVNRevisionProperty.AUTHOR),
                        date == null ? null : SVNDate.parseDate(date), null);
            } finally {
                cleanup();
            }
        }

        public void abortEdit() {
            cleanup();
        }

        private void cleanup() {
            for (FileState state : files.values()) {
                SVNFileUtil.closeFile(state.out);
            }
            for (File file : tempFiles) {
                SVNFileUtil.deleteAll(file, true);
            }
            tempFiles.clear();
            actions.clear();
            files.clear();
        }
    }

    private static final class FileState {
        boolean added;
        File text;
        OutputStream out;
        final Map<String, SVNPropertyValue> properties = new LinkedHashMap<String, SVNPropertyValue>();

        FileState(boolean added) {
            this.added = added;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Update, switch and status

    /**
     * What the client said it has at one path.
     */
    private static final class ReportedPath {
        final String path;
        final SVNURL url;
        final long revision;
        final SVNDepth depth;
        final boolean startEmpty;
        final boolean deleted;

        ReportedPath(String path, SVNURL url, long revision, SVNDepth depth, boolean startEmpty, boolean deleted) {
            this.path = path == null ? "" : path;
            this.url = url;
            this.revision = revision;
            this.depth = depth == null ? SVNDepth.INFINITY : depth;
            this.startEmpty = startEmpty;
            this.deleted = deleted;
        }
    }

    private static final class Report implements ISVNReporter {
        final List<ReportedPath> paths = new ArrayList<ReportedPath>();
        boolean finished;

        /**
         * Lock tokens given to setPath and linkPath are dropped in this stub. In SVNKit they are
         * passed on to the server as part of the report.
         */
        public void setPath(String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty) {
            paths.add(new ReportedPath(path, null, revision, depth, startEmpty, false));
        }

        public void deletePath(String path) {
            paths.add(new ReportedPath(path, null, -1, null, false, true));
        }

        public void linkPath(SVNURL url, String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty) {
            paths.add(new ReportedPath(path, url, revision, depth, startEmpty, false));
        }

        public void finishReport() {
            finished = true;
        }
    }

    /**
     * A node of a tree snapshot.
     */
    private static final class TreeNode {
        SVNNodeKind kind;
        String repositoryPath;
        SVNURL url;
        long revision;
        long committedRevision;
        String author;
        String date;
        long size = -1;
        Map<String, SVNPropertyValue> properties = new TreeMap<String, SVNPropertyValue>();
    }

    /**
     * The tree at the URL and revision, keyed by path relative to the URL (the node itself is
     * ""); empty when nothing is there.
     */
    private Map<String, TreeNode> snapshot(SVNURL url, long revision, SVNDepth depth) throws SVNException {
        Map<String, TreeNode> tree = new TreeMap<String, TreeNode>();
        Document doc;
        try {
            doc = infoXml(url, revision);
        } catch (SVNException e) {
            if (isNotFound(e)) {
                return tree;
            }
            throw e;
        }
        Element entry = firstElement(doc, "entry");
        if (entry == null) {
            return tree;
        }
        String rootPath = getRepositoryRoot(true).getPath();
        TreeNode self = new TreeNode();
        self.kind = SVNNodeKind.parseKind(entry.getAttribute("kind"));
        self.url = url;
        self.revision = revision;
        self.repositoryPath = "/" + nonNull(SVNPathUtil.getRelativePath(rootPath, url.getPath()));
        Element commit = child(entry, "commit");
        if (commit != null) {
            self.committedRevision = parseLong(commit.getAttribute("revision"));
            self.author = text(child(commit, "author"));
            self.date = text(child(commit, "date"));
        }
        tree.put("", self);
        boolean recursive = depth != SVNDepth.EMPTY;
        if (self.kind == SVNNodeKind.DIR && recursive) {
            for (SVNDirEntry dirEntry : list(url, revision, depth)) {
                TreeNode node = new TreeNode();
                node.kind = dirEntry.getKind();
                node.url = dirEntry.getURL();
                node.revision = revision;
                node.repositoryPath = self.repositoryPath.equals("/")
                        ? "/" + dirEntry.getRelativePath() : self.repositoryPath + "/" + dirEntry.getRelativePath();
                node.committedRevision = dirEntry.getRevision();
                node.author = dirEntry.getAuthor();
                node.date = dirEntry.getDate() == null ? null : SVNDate.formatDate(dirEntry.getDate());
                node.size = dirEntry.getSize();
                tree.put(dirEntry.getRelativePath(), node);
            }
        } else if (self.kind == SVNNodeKind.FILE) {
            for (SVNDirEntry dirEntry : list(url, revision, SVNDepth.EMPTY)) {
                self.size = dirEntry.getSize();
            }
        }
        Map<String, Map<String, SVNPropertyValue>> props = propList(url, revision, recursive && self.kind == SVNNodeKind.DIR);
        for (Map.Entry<String, Map<String, SVNPropertyValue>> p : props.entrySet()) {
            TreeNode node = tree.get(p.getKey());
            if (node != null) {
                node.properties = p.getValue();
            }
        }
        return tree;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void drive(SVNURL switchUrl, long revision, String target, SVNDepth depth, ISVNReporterBaton reporter,
                       ISVNEditor editor, boolean sendText) throws SVNException {
        Report report = new Report();
        reporter.report(report);
        if (report.paths.isEmpty()) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "The reporter reported no paths"));
        }
        long targetRevision = revision < 0 ? getLatestRevision() : revision;
        String targetName = target == null ? "" : target;
        SVNURL sourceUrl = targetName.length() == 0 ? location : location.appendPath(targetName, false);
        SVNURL destinationUrl = switchUrl != null ? switchUrl : sourceUrl;
        SVNDepth requested = depth == null || depth == SVNDepth.UNKNOWN ? SVNDepth.INFINITY : depth;

        Map<String, TreeNode> source = new TreeMap<String, TreeNode>();
        Set<String> excluded = new HashSet<String>();
        Set<String> mixed = new HashSet<String>();
        long rootRevision = -1;
        for (ReportedPath reported : report.paths) {
            String p = reported.path;
            if (p.length() == 0) {
                rootRevision = reported.revision;
            }
            removeSubtree(source, p);
            markAncestors(mixed, p);
            if (reported.deleted) {
                continue;
            }
            if (reported.depth == SVNDepth.EXCLUDE) {
                excluded.add(p);
                continue;
            }
            SVNURL from = reported.url != null ? reported.url : (p.length() == 0 ? sourceUrl : sourceUrl.appendPath(p, false));
            SVNDepth listDepth = reported.startEmpty ? SVNDepth.EMPTY : reported.depth;
            if (reported.startEmpty || reported.depth != SVNDepth.INFINITY) {
                mixed.add(p);
            }
            Map<String, TreeNode> part = snapshot(from, reported.revision < 0 ? targetRevision : reported.revision, listDepth);
            for (Map.Entry<String, TreeNode> node : part.entrySet()) {
                String key = node.getKey().length() == 0 ? p : (p.length() == 0 ? node.getKey() : p + "/" + node.getKey());
                source.put(key, node.getValue());
            }
        }
        Map<String, TreeNode> destination = snapshot(destinationUrl, targetRevision, requested);
        String uuid = getRepositoryUUID(true);

        Driver driver = new Driver(editor, source, destination, excluded, mixed, sendText, uuid, targetRevision);
        editor.targetRevision(targetRevision);
        editor.openRoot(rootRevision);
        if (targetName.length() == 0) {
            driver.compareDirectory("");
        } else {
            driver.compareTarget(targetName);
        }
        editor.closeDir();
        editor.closeEdit();
    }

    private static void removeSubtree(Map<String, TreeNode> tree, String path) {
        if (path.length() == 0) {
            tree.clear();
            return;
        }
        tree.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
    }

    private static void markAncestors(Set<String> mixed, String path) {
        String p = path;
        while (p.length() > 0) {
            p = p.indexOf('/') < 0 ? "" : p.substring(0, p.lastIndexOf('/'));
            mixed.add(p);
        }
    }

    /**
     * Walks source and destination trees side by side and describes the differences to the
     * editor. Tree keys are relative to the edit target; when a target name is given, editor
     * paths are prefixed with it.
     */
    private final class Driver {
        private final ISVNEditor editor;
        private final Map<String, TreeNode> source;
        private final Map<String, TreeNode> destination;
        private final Set<String> excluded;
        private final Set<String> mixed;
        private final boolean sendText;
        private final String uuid;
        private final long targetRevision;
        private String prefix = "";

        Driver(ISVNEditor editor, Map<String, TreeNode> source, Map<String, TreeNode> destination,
               Set<String> excluded, Set<String> mixed, boolean sendText, String uuid, long targetRevision) {
            this.editor = editor;
            this.source = source;
            this.destination = destination;
            this.excluded = excluded;
            this.mixed = mixed;
            this.sendText = sendText;
            this.uuid = uuid;
            this.targetRevision = targetRevision;
        }

        private String editPath(String key) {
            if (prefix.length() == 0) {
                return key;
            }
            return key.length() == 0 ? prefix : prefix + "/" + key;
        }

        /**
         * The target entry of the anchor: compared as a child named targetName.
         */
        void compareTarget(String targetName) throws SVNException {
            prefix = targetName;
            compareChild("");
        }

        void compareDirectory(String key) throws SVNException {
            TreeNode from = source.get(key);
            TreeNode to = destination.get(key);
            if (to != null) {
                sendPropertyChanges(key, from == null ? null : from.properties, to, true);
            }
            Set<String> names = new TreeSet<String>();
            names.addAll(childNames(source, key));
            names.addAll(childNames(destination, key));
            for (String name : names) {
                compareChild(key.length() == 0 ? name : key + "/" + name);
            }
        }

        private void compareChild(String key) throws SVNException {
            if (excluded.contains(key)) {
                return;
            }
            TreeNode from = source.get(key);
            TreeNode to = destination.get(key);
            String path = editPath(key);
            if (to == null) {
                if (from != null) {
                    editor.deleteEntry(path, -1);
                }
                return;
            }
            if (from != null && from.kind != to.kind) {
                editor.deleteEntry(path, -1);
                from = null;
            }
            if (from == null) {
                add(key);
                return;
            }
            boolean sameNode = from.repositoryPath.equals(to.repositoryPath) && from.committedRevision == to.committedRevision;
            if (to.kind == SVNNodeKind.DIR) {
                if (sameNode && !mixed.contains(key)) {
                    return;
                }
                editor.openDir(path, from.revision);
                compareDirectory(key);
                editor.closeDir();
            } else {
                if (sameNode) {
                    return;
                }
                boolean propsChanged = !from.properties.equals(to.properties);
                byte[] newText = null;
                boolean textChanged;
                if (from.size >= 0 && to.size >= 0 && from.size != to.size) {
                    textChanged = true;
                } else {
                    newText = cat(to.url, to.revision);
                    textChanged = !java.util.Arrays.equals(newText, cat(from.url, from.revision));
                }
                if (!propsChanged && !textChanged) {
                    return;
                }
                editor.openFile(path, from.revision);
                sendPropertyChanges(key, from.properties, to, false);
                String checksum = null;
                if (textChanged) {
                    checksum = sendText(path, to, newText);
                }
                editor.closeFile(path, checksum);
            }
        }

        private void add(String key) throws SVNException {
            TreeNode to = destination.get(key);
            String path = editPath(key);
            if (to.kind == SVNNodeKind.DIR) {
                editor.addDir(path, null, -1);
                sendPropertyChanges(key, null, to, true);
                for (String name : childNames(destination, key)) {
                    String childKey = key.length() == 0 ? name : key + "/" + name;
                    if (!excluded.contains(childKey)) {
                        add(childKey);
                    }
                }
                editor.closeDir();
            } else {
                editor.addFile(path, null, -1);
                sendPropertyChanges(key, null, to, false);
                String checksum = sendText(path, to, null);
                editor.closeFile(path, checksum);
            }
        }

        private String sendText(String path, TreeNode to, byte[] knownText) throws SVNException {
            // This stub always sends a null base checksum and builds the windows against an empty
            // source, so a changed file arrives as its full new text. SVNKit instead sends a delta
            // against the client's base text.
            editor.applyTextDelta(path, null);
            if (!sendText) {
                editor.textDeltaEnd(path);
                return null;
            }
            byte[] text = knownText != null ? knownText : cat(to.url, to.revision);
            return new SVNDeltaGenerator().sendDelta(path, SVNFileUtil.DUMMY_IN, 0, new ByteArrayInputStream(text), editor, true);
        }

        private void sendPropertyChanges(String key, Map<String, SVNPropertyValue> before, TreeNode to, boolean dir)
                throws SVNException {
            Map<String, SVNPropertyValue> old = before == null ? new TreeMap<String, SVNPropertyValue>() : before;
            Set<String> names = new TreeSet<String>(old.keySet());
            names.addAll(to.properties.keySet());
            String path = editPath(key);
            for (String name : names) {
                SVNPropertyValue value = to.properties.get(name);
                SVNPropertyValue previous = old.get(name);
                if (value == null ? previous != null : !value.equals(previous)) {
                    changeProperty(dir, path, name, value);
                }
            }
            changeProperty(dir, path, "svn:entry:committed-rev", SVNPropertyValue.create(String.valueOf(to.committedRevision)));
            changeProperty(dir, path, "svn:entry:committed-date", SVNPropertyValue.create(to.date));
            changeProperty(dir, path, "svn:entry:last-author", SVNPropertyValue.create(to.author));
            changeProperty(dir, path, "svn:entry:uuid", SVNPropertyValue.create(uuid));
        }

        private void changeProperty(boolean dir, String path, String name, SVNPropertyValue value) throws SVNException {
            if (name.startsWith("svn:entry:") && value == null) {
                return;
            }
            if (dir) {
                editor.changeDirProperty(name, value);
            } else {
                editor.changeFileProperty(path, name, value);
            }
        }

        private Set<String> childNames(Map<String, TreeNode> tree, String key) {
            Set<String> names = new TreeSet<String>();
            String prefixKey = key.length() == 0 ? "" : key + "/";
            for (String k : tree.keySet()) {
                if (k.length() > prefixKey.length() && k.startsWith(prefixKey)) {
                    String rest = k.substring(prefixKey.length());
                    if (rest.indexOf('/') < 0) {
                        names.add(rest);
                    }
                }
            }
            return names;
        }
    }
}
