/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.io;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * Opens repository sessions for the protocols whose factories were set up, and creates local
 * repositories.
 */
public abstract class SVNRepositoryFactory {

    private static final Map<String, SVNRepositoryFactory> FACTORIES = new LinkedHashMap<String, SVNRepositoryFactory>();

    /**
     * Registers the factory for a protocol; a protocol ending in '+' stands for all protocols
     * starting with it ("svn+" covers "svn+ssh").
     */
    protected static void registerRepositoryFactory(String protocol, SVNRepositoryFactory factory) {
        synchronized (FACTORIES) {
            FACTORIES.put(protocol, factory);
        }
    }

    protected abstract SVNRepository createRepositoryImpl(SVNURL url);

    public static SVNRepository create(SVNURL url) throws SVNException {
        if (url == null) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_ILLEGAL_URL, "No URL given"));
        }
        String protocol = url.getProtocol();
        synchronized (FACTORIES) {
            for (Map.Entry<String, SVNRepositoryFactory> entry : FACTORIES.entrySet()) {
                String key = entry.getKey();
                if (key.equals(protocol) || (key.endsWith("+") && protocol.startsWith(key))) {
                    return entry.getValue().createRepositoryImpl(url);
                }
            }
        }
        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_ILLEGAL_URL,
                "Unable to open an ra session to URL '" + url + "': no factory is set up for protocol '" + protocol + "'"));
    }

    /**
     * Creates a repository with svnadmin. With revision properties enabled, a
     * pre-revprop-change hook that allows every change is installed; with force, whatever is at
     * the path is removed first. Returns the file URL of the new repository.
     */
    public static SVNURL createLocalRepository(File path, boolean enableRevisionProperties, boolean force) throws SVNException {
        File dir = path.getAbsoluteFile();
        if (force && dir.exists()) {
            SVNFileUtil.deleteAll(dir, true);
        }
        String[] children = dir.list();
        if (children != null && children.length > 0) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_ALREADY_EXISTS,
                    "'" + dir + "' already exists and is not empty"));
        }
        // This stub runs the external svnadmin program, so svnadmin must be on the path; SVNKit
        // creates the repository itself in Java.
        if (SVNFileUtil.execCommand(new String[] {"svnadmin", "create", dir.getPath()}) == null) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.EXTERNAL_PROGRAM,
                    "svnadmin could not create a repository at '" + dir + "'"));
        }
        if (enableRevisionProperties) {
            File hook = new File(new File(dir, "hooks"), SVNFileUtil.isWindows ? "pre-revprop-change.bat" : "pre-revprop-change");
            SVNFileUtil.writeToFile(hook, SVNFileUtil.isWindows ? "@exit 0\r\n" : "#!/bin/sh\nexit 0\n", "US-ASCII");
            SVNFileUtil.setExecutable(hook, true);
        }
        return SVNURL.fromFile(dir);
    }
}
