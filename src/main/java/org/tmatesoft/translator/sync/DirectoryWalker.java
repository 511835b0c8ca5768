/*
 * Lists a Subversion repository's directory tree breadth-first from its root at HEAD, telling
 * every registered listener about each directory it reaches and then signalling finish once. A
 * FIFO queue of root-relative paths drives the walk: each dequeued path is classified by all
 * listeners, and then its subdirectories are queued unless a depth limit stops the descent.
 * Listeners must be added before walk is called, and the session is closed whether or not the walk
 * succeeds.
 */
package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.soldevel.PathUtils;
import app.repo.ops.SvnUrl;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.InternalException;

class DirectoryWalker {

    // directories at this depth are reported but not descended into
    private static final int MAX_DEPTH = 8;

    // from this depth on, a directory containing files is not descended into
    private static final int FILE_CHECK_DEPTH = 4;

    private final List visitors;
    /**
     * FIFO queue of root-relative directory paths still to be classified; seeding it with the
     * empty path and appending children at the tail keeps the walk breadth-first.
     */
    private final Queue pending;
    private final CommandContext settings;

    DirectoryWalker(CommandContext settings) {
        visitors = new ArrayList();
        pending = new LinkedList();

        // A null context is replaced by the NONE context, so the per-directory cancellation check
        // needs no null test.
        this.settings = settings != null ? settings : CommandContext.NONE;
    }

    public void addVisitor(DirectoryListener listener) {
        visitors.add(listener);
    }

    public void walk(SvnUrl originUrl) throws TranslatorException {
        SVNRepository repository = null;
        try {
            repository = openRepository(originUrl);
            traverse(repository);
            // Listeners are told to finish only after a full traversal; a cancellation or
            // Subversion error skips finish.
            notifyFinished();
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    private SVNRepository openRepository(SvnUrl originUrl) throws SVNException {
        return SVNRepositoryFactory.create(originUrl.getUrl());
    }

    private void traverse(SVNRepository repository) throws SVNException, InternalException {
        pending.add("");
        while (!pending.isEmpty()) {
            // Cancellation is checked once per dequeued directory, before its listing is fetched.
            settings.checkCancelled();

            String path = (String) pending.remove();

            for (Iterator i = visitors.iterator(); i.hasNext();) {
                DirectoryListener listener = (DirectoryListener) i.next();
                // Every dequeued path is classified before any limit is applied, including the
                // root as the empty string and directories at the depth limit.
                listener.classify(path);
            }

            // Example: a path counted at 8 or more segments is still classified above, but its
            // children are never listed.
            if (isTooDeep(path)) {
                continue;
            }

            Collection directories = listSubdirectories(repository, path);
            pending.addAll(directories);
        }
    }

    private Collection listSubdirectories(SVNRepository repository, String path)
            throws SVNException {
        // The listing is taken at HEAD rather than at a fixed revision number.
        long headRevision = SVNRevision.HEAD.getNumber();
        List children = new ArrayList();
        SVNDirEntry entry = repository.getDir(path, headRevision, false, children);
        // A path that is missing or is not a directory yields no children, which ends that branch
        // of the walk.
        if (entry == null || entry.getKind() != SVNNodeKind.DIR) {
            return Collections.emptyList();
        }

        // Example: at 4 or more segments, a directory that holds any file is treated as a leaf and
        // none of its subdirectories are queued. Shallower directories are always descended into,
        // whatever files they contain.
        if (isDeepWithFile(path, children)) {
            return Collections.emptyList();
        }

        List directoryPaths = new ArrayList(children.size());
        for (Iterator i = children.iterator(); i.hasNext();) {
            SVNDirEntry child = (SVNDirEntry) i.next();
            if (child.getKind() == SVNNodeKind.DIR) {
                // Only directory children are queued, joined onto the parent path so that they
                // stay relative to the repository root.
                directoryPaths.add(PathUtils.joinPath(path, child.getName()));
            }
        }

        return directoryPaths;
    }

    private boolean isTooDeep(String path) {
        return PathUtils.countSegments(path) >= MAX_DEPTH;
    }

    private boolean isDeepWithFile(String path, List children) {
        return PathUtils.countSegments(path) >= FILE_CHECK_DEPTH && containsFile(children);
    }

    private boolean containsFile(List children) {
        for (Iterator i = children.iterator(); i.hasNext();) {
            SVNDirEntry child = (SVNDirEntry) i.next();
            if (child.getKind() == SVNNodeKind.FILE) {
                return true;
            }
        }
        return false;
    }

    private void notifyFinished() {
        for (Iterator i = visitors.iterator(); i.hasNext();) {
            DirectoryListener listener = (DirectoryListener) i.next();
            listener.finish();
        }
    }
}
