/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * A session with a local repository (file:// URL). Besides what every session does, it reads
 * the youngest revision and UUID with svnlook, and can commit and change revision properties
 * without running the repository's hooks when hooks are turned off.
 */
public class FSRepository extends SVNRepository {

    private boolean hooksEnabled = true;

    public FSRepository(SVNURL location) {
        super(location);
    }

    /**
     * Whether commits and revision property changes run the repository's hooks.
     */
    public void setHooksEnabled(boolean enabled) {
        this.hooksEnabled = enabled;
    }

    private File repositoryDirectory() throws SVNException {
        String host = location.getHost();
        boolean remote = host.length() > 0 && !"localhost".equalsIgnoreCase(host);
        String root = FSFS.findRepositoryRoot(remote ? host : null, SVNEncodingUtil.uriDecode(location.getURIEncodedPath()));
        if (root == null) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_LOCAL_REPOS_OPEN_FAILED,
                    "Unable to open repository '" + location + "'"));
        }
        return new File(root);
    }

    private String look(String... args) throws SVNException {
        List<String> command = new ArrayList<String>();
        command.add("svnlook");
        for (String arg : args) {
            command.add(arg);
        }
        return new String(run(command, null, true).stdout, StandardCharsets.UTF_8).trim();
    }

    @Override
    public long getLatestRevision() throws SVNException {
        // Runs the svnlook tool, which must be on the path, to get the youngest revision, unlike
        // the library, which reads it from the repository files without outside tools.
        String youngest = look("youngest", repositoryDirectory().getPath());
        try {
            return Long.parseLong(youngest);
        } catch (NumberFormatException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.MALFORMED_FILE, "Unexpected output of svnlook: " + youngest));
        }
    }

    @Override
    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        String known = super.getRepositoryUUID(false);
        if (known != null || !forceConnection) {
            return known;
        }
        // The UUID also comes from running svnlook, unlike the library, which reads it from the
        // repository itself.
        return look("uuid", repositoryDirectory().getPath());
    }

    @Override
    public void setRevisionPropertyValue(long revision, String propertyName, SVNPropertyValue propertyValue)
            throws SVNException {
        if (hooksEnabled) {
            super.setRevisionPropertyValue(revision, propertyName, propertyValue);
            return;
        }
        setWithoutHooks(revision, propertyName, propertyValue);
    }

    /**
     * svnmucc runs the repository's hooks on every commit; with hooks off it commits through a
     * second repository folder that shares this one's db, locks and conf but has no hooks.
     */
    @Override
    protected Output runWithCredentials(String tool, List<String> args) throws SVNException {
        if (hooksEnabled || !"svnmucc".equals(tool)) {
            return super.runWithCredentials(tool, args);
        }
        // Commits here run the svnmucc tool, not in-process code as in the library. Creating the
        // links throws where the file system or platform refuses symbolic links.
        File root = repositoryDirectory();
        File shadow = SVNFileUtil.createTempDirectory("svn-nohooks");
        try {
            new File(shadow, "hooks").mkdir();
            for (String name : new String[] {"format", "db", "locks", "conf"}) {
                Files.createSymbolicLink(new File(shadow, name).toPath(), new File(root, name).toPath());
            }
            String from = getRepositoryRoot(true).toString();
            String to = SVNURL.fromFile(shadow).toString();
            List<String> shadowArgs = new ArrayList<String>();
            for (String arg : args) {
                shadowArgs.add(arg.startsWith(from) ? to + arg.substring(from.length()) : arg);
            }
            return super.runWithCredentials(tool, shadowArgs);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e));
        } finally {
            SVNFileUtil.deleteAll(shadow, true);
        }
    }

    /**
     * Properties that belong to the commit itself are written directly, as a commit would, with
     * no revprop-change hooks.
     */
    @Override
    protected void setCommitProperty(long revision, String name, SVNPropertyValue value) throws SVNException {
        setWithoutHooks(revision, name, value);
    }

    private void setWithoutHooks(long revision, String propertyName, SVNPropertyValue propertyValue)
            throws SVNException {
        long rev = revision < 0 ? getLatestRevision() : revision;
        List<String> command = new ArrayList<String>();
        command.add("svnadmin");
        File valueFile = null;
        try {
            if (propertyValue == null) {
                command.add("delrevprop");
                command.add(repositoryDirectory().getPath());
                command.add("-r");
                command.add(String.valueOf(rev));
                command.add(propertyName);
            } else {
                valueFile = writeTemp(propertyValue.getBytes());
                command.add("setrevprop");
                command.add(repositoryDirectory().getPath());
                command.add("-r");
                command.add(String.valueOf(rev));
                command.add(propertyName);
                command.add(valueFile.getAbsolutePath());
            }
            // svnadmin setrevprop and delrevprop skip the revprop-change hooks by default, so this
            // changes the property with no hook run and needs the svnadmin tool on the path.
            run(command, null, true);
        } finally {
            SVNFileUtil.deleteAll(valueFile, true);
        }
    }

    /**
     * Releases the locks that remain on committed files when automatic unlocking is on.
     */
    @Override
    protected void afterCommit(long revision, List<String> committedFiles) throws SVNException {
        super.afterCommit(revision, committedFiles);
        if (!FSCommitter.isAutoUnlock() || committedFiles.isEmpty()) {
            return;
        }
        String dir = repositoryDirectory().getPath();
        Set<String> locked = new HashSet<String>();
        List<String> listing = new ArrayList<String>();
        listing.add("svnadmin");
        listing.add("lslocks");
        listing.add(dir);
        String locks = new String(run(listing, null, true).stdout, StandardCharsets.UTF_8);
        for (String line : locks.split("\\r?\\n")) {
            if (line.startsWith("Path: ")) {
                locked.add(line.substring("Path: ".length()).trim());
            }
        }
        List<String> command = new ArrayList<String>();
        command.add("svnadmin");
        command.add("rmlocks");
        command.add(dir);
        for (String path : committedFiles) {
            if (locked.contains(path)) {
                command.add(path);
            }
        }
        if (command.size() > 3) {
            // Locks are released by running svnadmin rmlocks on just the committed paths that
            // svnadmin lslocks listed, matched as exact strings.
            run(command, null, true);
        }
    }
}
