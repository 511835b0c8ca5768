/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * The on-disk layout of a local repository in the FSFS format: db/format, db/revs and
 * db/revprops (sharded into directories of N revisions when the format says
 * "layout sharded N"), db/transactions.
 */
public class FSFS {

    private final File repositoryRoot;
    private final File dbRoot;
    private int dbFormat = -1;
    private long maxFilesPerDirectory;

    public FSFS(File repositoryRoot) {
        this.repositoryRoot = repositoryRoot;
        this.dbRoot = new File(repositoryRoot, "db");
    }

    /**
     * Walks up from the path to the first directory that holds a repository (a "format" file
     * and a "db" directory) and gives that directory, or null when there is none. A host is
     * only meaningful on Windows, where it names a network share.
     */
    public static String findRepositoryRoot(String host, String path) {
        if (path == null) {
            return null;
        }
        boolean share = host != null && SVNFileUtil.isWindows;
        String prefix = share ? "\\\\" + host : "";
        File dir = new File(prefix + path.replace('|', ':')).getAbsoluteFile();
        while (dir != null) {
            if (new File(dir, "format").isFile() && new File(dir, "db").isDirectory()) {
                String found = dir.getPath();
                return share && found.startsWith(prefix) ? found.substring(prefix.length()) : found;
            }
            dir = dir.getParentFile();
        }
        return null;
    }

    /**
     * Reads db/format: the format number on the first line and the sharding from the layout
     * line (0 when not sharded).
     */
    public void readDBFormat() throws SVNException {
        File formatFile = new File(dbRoot, "format");
        if (!formatFile.isFile()) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_LOCAL_REPOS_OPEN_FAILED,
                    "'" + repositoryRoot + "' is not a repository: " + formatFile + " is missing"));
        }
        String[] lines = SVNFileUtil.readFile(formatFile).split("\\r?\\n");
        try {
            // This stub accepts any format number, unlike SVNKit, which rejects repository formats
            // it does not support.
            dbFormat = Integer.parseInt(lines[0].trim());
        } catch (NumberFormatException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.MALFORMED_FILE,
                    "Bad format number in " + formatFile + ": '" + lines[0] + "'"));
        }
        maxFilesPerDirectory = 0;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("layout sharded ")) {
                maxFilesPerDirectory = Long.parseLong(line.substring("layout sharded ".length()).trim());
            }
        }
    }

    public long getMaxFilesPerDirectory() {
        return maxFilesPerDirectory;
    }

    /**
     * The youngest revision, as svnlook reports it.
     */
    public long getYoungestRevision() throws SVNException {
        // Runs the svnlook command, so it fails when svnlook is not on the path; SVNKit reads the
        // youngest revision from the repository files itself.
        String youngest = SVNFileUtil.execCommand(new String[] {"svnlook", "youngest", repositoryRoot.getPath()});
        if (youngest == null) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_LOCAL_REPOS_OPEN_FAILED,
                    "svnlook cannot read the youngest revision of '" + repositoryRoot + "'"));
        }
        try {
            return Long.parseLong(youngest.trim());
        } catch (NumberFormatException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.MALFORMED_FILE,
                    "Unexpected youngest revision '" + youngest + "' of '" + repositoryRoot + "'"));
        }
    }

    public File getDBRevsDir() {
        return new File(dbRoot, "revs");
    }

    public File getRevisionPropertiesRoot() {
        return new File(dbRoot, "revprops");
    }

    public File getTransactionDir(String txnName) {
        return new File(new File(dbRoot, "transactions"), txnName + ".txn");
    }

    /**
     * Where the file of a future revision goes; its shard directory is created when missing.
     */
    public File getNewRevisionFile(long revision) {
        return fileInShard(getDBRevsDir(), revision);
    }

    /**
     * Where the properties of a future revision go; the shard directory is created when missing.
     */
    public File getNewRevisionPropertiesFile(long revision) {
        return fileInShard(getRevisionPropertiesRoot(), revision);
    }

    private File fileInShard(File root, long revision) {
        if (dbFormat < 0) {
            try {
                readDBFormat();
            } catch (SVNException e) {
                maxFilesPerDirectory = 0;
            }
        }
        File dir = maxFilesPerDirectory > 0 ? new File(root, String.valueOf(revision / maxFilesPerDirectory)) : root;
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(dir, String.valueOf(revision));
    }
}
