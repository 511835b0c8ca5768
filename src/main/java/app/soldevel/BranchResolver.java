/*
 * Static helpers over the JGit repository held by a RepoContext. They stage and unstage files in
 * the index, load blobs (falling back to a stream for large objects), and peel revisions down to
 * trees. They also collect every object reachable from the refs, save and restore branch reflogs,
 * and normalize commit messages. stageFile runs its steps in a fixed order: measure the file,
 * write the blob, edit the index under its lock, then fire an event. Reachable-object collection
 * shares one RevWalk and one result collection across collectObjectsFrom, collectAll and
 * collectTree. restoreReflog depends on the boolean that backupReflog returned.
 */
package app.soldevel;

import eol.attributes.EscapeUtil;
import app.attributes.RuleFile;
import app.svn.log.CommitCursor;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import app.repo.tree.EmptyCommitFactory;
import app.repo.tree.TreeBuilder;
import app.repo.tree.TreeReplay;
import app.svn.pathencoding.ContentEncoder;
import app.errors.ConfigException;
import app.errors.RepoException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.events.IndexChangedEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.EolCanonicalizingInputStream;
import org.tmatesoft.svn.core.SVNException;

public class BranchResolver {
    /**
     * Copies the parsed commit's tree, identities, encoding, message and parent ids into a mutable
     * builder, so single fields can be changed before a new commit object is inserted.
     */
    public static CommitBuilder toCommitBuilder(RevCommit commit) {
        CommitBuilder builder = new CommitBuilder();
        builder.setTreeId(commit.getTree());
        builder.setAuthor(commit.getAuthorIdent());
        builder.setCommitter(commit.getCommitterIdent());
        builder.setEncoding(commit.getEncoding());
        builder.setMessage(commit.getFullMessage());
        builder.setParentIds(commit.getParents());
        return builder;
    }

    /**
     * Copies target, name, tagger and message from a parsed tag, giving a builder that can be
     * altered and inserted as a new tag object.
     */
    public static TagBuilder toTagBuilder(RevTag tag) {
        TagBuilder builder = new TagBuilder();
        builder.setMessage(tag.getFullMessage());
        builder.setObjectId(tag.getObject());
        builder.setTag(tag.getTagName());
        builder.setTagger(tag.getTaggerIdent());
        return builder;
    }

    /**
     * Writes the file's content as a blob with line endings canonicalized, records it at its
     * work-tree-relative path in the index, and then notifies index listeners.
     */
    public static void stageFile(RepoContext context, File file) throws RepoException, IOException {
        Repository repository = context.getRepository();
        File workTree = repository.getWorkTree();
        long length = 0L;
        // The file is read twice: once to measure the EOL-normalized length, once to write the blob
        EolCanonicalizingInputStream sizeStream = openEolStream(file);

        try {
            // The number of bytes read after conversion becomes the blob length, which
            // writeBlobStream needs before the content because a Git object header carries its
            // size; a 6-byte file "a\r\nb\r\n" gives 4.
            length = IoUtils.skipAll(sizeStream);
        } finally {
            IoUtils.closeQuietly(sizeStream);
        }

        ObjectRef blobId = null;
        // A fresh stream is needed because the measuring stream was read to its end.
        EolCanonicalizingInputStream contentStream = openEolStream(file);

        try {
            blobId = context.writeBlobStream(contentStream, length);
        } finally {
            IoUtils.closeQuietly(contentStream);
        }

        String relativePath = PathUtils.relativePath(workTree, file);
        // A file outside the work tree fails here, before the index is locked or changed.
        Check.requireNonNull(relativePath);
        // The lock is held until the finally block, so it is released even if building or
        // committing the edit throws.
        DirCache dirCache = repository.lockDirCache();

        try {
            DirCacheEditor editor = dirCache.editor();
            ObjectInserter inserter = repository.newObjectInserter();

            try {
                IndexEntryEdit edit = new IndexEntryEdit(relativePath, length, file, blobId);
                editor.add(edit);
                editor.commit();
            } finally {
                inserter.release();
            }
        } finally {
            dirCache.unlock();
        }

        // The event is fired only after the lock is released, so listeners that reread the index
        // see the new entry.
        context.getRepository().fireEvent(new IndexChangedEvent());
    }

    /**
     * Removes the index entry at the file's work-tree-relative path under the index lock, then
     * fires the same change event as stageFile.
     */
    public static void unstageFile(RepoContext context, File file) throws IOException {
        Repository repository = context.getRepository();
        String relativePath = PathUtils.relativePath(repository.getWorkTree(), file);
        Check.requireNonNull(relativePath);
        DirCache dirCache = repository.lockDirCache();

        try {
            DirCacheEditor editor = dirCache.editor();
            DirCacheEditor.DeletePath deletePath = new DirCacheEditor.DeletePath(relativePath);
            editor.add(deletePath);
            editor.commit();
        } finally {
            dirCache.unlock();
        }

        context.getRepository().fireEvent(new IndexChangedEvent());
    }

    /**
     * Returns null both for a null locator and for a locator with no matching remote entry, so
     * callers cannot tell these cases apart.
     */
    public static Branch resolveTarget(RepoContext context, BranchLocator locator) throws ConfigException {
        if (locator == null) {
            return null;
        } else {
            CommitEntry entry = context.findRemoteFor(locator);
            return entry == null ? null : entry.getInfo();
        }
    }

    /**
     * Gathers, in cursor order, everything the first-parent cursor from newCommitIterator yields
     * starting at commit; the walk is disposed even if iteration throws.
     */
    public static List listCommitEntries(RepoContext context, RevCommit commit) throws RepoException {
        ArrayList entries = new ArrayList();
        RevWalk walk = new RevWalk(context.getRepository());

        try {
            CommitCursor cursor = newCommitIterator(walk, commit);

            while(cursor.hasNext()) {
                entries.add(cursor.next());
            }

            return entries;
        } finally {
            walk.dispose();
        }
    }

    /**
     * isBinaryStream is called with closeAfter set, so the blob stream is closed here whatever
     * RawText.isBinary decides.
     */
    public static boolean isBinaryBlob(Repository repository, ObjectRef blobId) throws RepoException {
        InputStream stream = openBlobStream(repository, blobId);
        return isBinaryStream(stream, true);
    }

    /**
     * Serializes the rule file with the context's SVN URL mapper as the encoder.
     */
    public static ObjectRef resolveBlob(RepoContext context, RuleFile ruleFile) throws RepoException {
        ContentEncoder encoder = context.getSvnUrlMapper();
        return resolveBlobAt(context, ruleFile, encoder);
    }

    /**
     * Identical encoded content yields the same blob id, since Git object ids are hashes of
     * content.
     */
    public static ObjectRef resolveBlobAt(RepoContext context, RuleFile ruleFile, ContentEncoder encoder) throws RepoException {
        byte[] content = ruleFile.toBytes(encoder);
        return context.writeBlob(content);
    }

    /**
     * Executable bits count only when the context enables file modes and the file system can store
     * them.
     */
    public static boolean canExecute(RepoContext context) {
        return context.isFilemodeSupported() && context.getRepository().getFS().supportsExecute();
    }

    /**
     * Copies the branch's log file into the .svngit directory under fileName; returns false with
     * nothing copied when the branch has no log file or it does not exist.
     */
    public static boolean copyToWorkTree(RepoContext context, BranchName branch, String fileName) throws RepoException {
        RefName workingCopy = context.getWorkingCopy();
        File logFile = workingCopy.getLogFileFor(branch);
        File target = new File(workingCopy.getSvngitDir(), fileName);
        if (logFile != null && logFile.exists()) {
            IoUtils.copyTo(logFile, target);
            return true;
        } else {
            return false;
        }
    }

    /**
     * With keep false the branch's log file is deleted and any saved copy is left alone; with keep
     * true the saved copy, if present, is copied back over the log file and then deleted.
     */
    public static void syncWorkFile(RepoContext context, BranchName branch, String fileName, boolean keep) throws RepoException {
        RefName workingCopy = context.getWorkingCopy();
        File logFile = workingCopy.getLogFileFor(branch);
        File workFile = new File(workingCopy.getSvngitDir(), fileName);
        if (!keep) {
            if (logFile != null) {
                IoUtils.deleteFile(logFile);
            }

        } else {
            if (workFile.exists()) {
                if (logFile != null) {
                    IoUtils.copyTo(workFile, logFile);
                }

                IoUtils.deleteFile(workFile);
            }
        }
    }

    // Reads an object through its stream, for objects too large for getBytes()
    public static byte[] readLoaderBytes(Repository repository, ObjectLoader loader) throws RepoException {
        try {
            ObjectStream stream = loader.openStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns -1, so memory grows with the whole
            // object.
            byte[] buffer = new byte[1024];

            int read;
            while((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            stream.close();
            return output.toByteArray();
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }

    /**
     * getBytes throws LargeObjectException for objects above the loader's in-memory limit; those
     * are read through readLoaderBytes instead.
     */
    public static byte[] readBlobBytes(Repository repository, ObjectRef blobId) throws RepoException {
        ObjectLoader loader = openBlobLoader(repository, blobId);

        try {
            return loader.getBytes();
        } catch (LargeObjectException e) {
            return readLoaderBytes(repository, loader);
        }
    }

    /**
     * Small blobs come back as an in-memory stream and large ones as the loader's own stream;
     * either way the caller must close it.
     */
    public static InputStream openBlobStream(Repository repository, ObjectRef blobId) throws RepoException {
        try {
            ObjectLoader loader = openBlobLoader(repository, blobId);

            try {
                return new ByteArrayInputStream(loader.getBytes());
            } catch (LargeObjectException e) {
                try {
                    return loader.openStream();
                } catch (IOException ioException) {
                    throw RepoException.wrap(ioException);
                }
            }
        } catch (OutOfMemoryError e) {
            Check.getLogger().warn(e.getMessage(), e);
            throw new OutOfMemoryError("Out-of-memory when trying to load blob " + blobId + " from " + repository.getDirectory() + ".");
        }
    }

    public static ObjectLoader openBlobLoader(Repository repository, ObjectRef blobId) throws RepoException {
        try {
            // A missing object surfaces as an IOException from open and is wrapped into a
            // RepoException.
            ObjectLoader loader = repository.open(ObjectRef.unwrap(blobId));
            // Object type 3 is a blob
            Check.checkWithMessage(loader.getType() == 3, "Objetct " + blobId + " is not a blob");
            return loader;
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }

    /**
     * Commits are yielded through FirstParentCursor, which walk and commit are handed to.
     */
    public static CommitCursor newCommitIterator(RevWalk walk, RevCommit commit) {
        return new FirstParentCursor(walk, commit);
    }

    public static ObjectRef resolveHeadBlob(RepoContext context) throws RepoException {
        EmptyCommitFactory factory = new EmptyCommitFactory();
        return factory.write(context);
    }

    /**
     * LargeObjectException is unchecked; turning it into an IOException lets callers handle it
     * with other read failures, and the stack trace is kept only in the log.
     */
    public static RevCommit parseCommitOrFail(RevWalk walk, AnyObjectId id) throws IOException {
        try {
            return walk.parseCommit(id);
        } catch (LargeObjectException e) {
            Check.getLogger().warn(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The branch name is resolved to an id by the context, and that id is then parsed as a commit.
     */
    public static RevCommit commitOf(RepoContext context, BranchName branch) throws RepoException {
        ObjectRef commitId = context.resolveBlob(branch);
        return context.parseCommit(commitId);
    }

    // Peels a tag to its target and a commit to its tree
    public static ObjectRef resolveRevision(RepoContext context, RevisionTarget target) throws RepoException {
        // Only one level of tag is peeled: a tag pointing at another tag leaves objectId on the
        // inner tag, which is not a commit and so is returned as is.
        ObjectRef objectId = resolveRevisionId(context, target);
        RevWalk walk = new RevWalk(context.getRepository());

        try {
            RevObject object = parseObject(objectId, walk);
            // For the tag case objectId moves to the tag's target; a tag on a commit therefore
            // ends at that commit's tree.
            if (object.getType() == 4) {
                Check.check(object instanceof RevTag);
                RevTag tag = (RevTag)object;
                objectId = ObjectRef.wrap(tag.getObject());
            }

            // Parsed again because objectId may now name the tag's target rather than the original
            // object.
            RevObject peeled = parseObject(objectId, walk);
            if (peeled.getType() == 1) {
                Check.check(peeled instanceof RevCommit);
                RevCommit commit = (RevCommit)peeled;
                objectId = ObjectRef.wrap(commit.getTree());
            }

            // A tree or blob id that was given directly is returned unchanged.
            return objectId;
        } catch (MissingObjectException e) {
            throw RepoException.wrap(e);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    /**
     * Commit targets carry their id directly; any other target names a ref that is looked up
     * peeled, and an unknown ref raises an error naming the target.
     */
    public static ObjectRef resolveRevisionId(RepoContext context, RevisionTarget target) throws RepoException {
        if (target.isCommit()) {
            return target.getCommit();
        } else {
            ObjectRef objectId = context.findBlobPeeled(target.getTree(), false);
            if (objectId == null) {
                throw new RepoException("Cannot resolve " + target);
            } else {
                return objectId;
            }
        }
    }

    // Collects the ids of all objects reachable from the repository's refs
    public static Collection collectReachableObjects(RepoContext context) throws RepoException {
        Collection objects = new LinkedList();
        RevWalk walk = new RevWalk(context.getRepository());
        walk.reset();

        try {
            for (BranchName ref : (Collection<BranchName>) context.listRefs()) {
                // Every listed ref must resolve, or requireNonNull fails.
                ObjectRef refTarget = Check.requireNonNull(context.findBlobPeeled(ref, false));
                // All start commits are marked before collectAll iterates the walk, so each commit
                // reachable from any ref is visited once.
                objects = collectObjectsFrom(objects, walk, refTarget);
            }

            // SVNException can come from the tree replay in collectTree.
            return collectAll(objects, walk, context);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        } finally {
            walk.release();
        }
    }

    /**
     * Throws a RepoException without declaring it when the uuid is null; sneakyThrow also passes
     * on anything getUuid throws, unwrapped.
     */
    public static void checkUuid(CommitInfo info) {
        try {
            if (info.getUuid() == null) {
                throw new RepoException("Unable to fetch uuid of SVN repository " + info.getUrl());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static Collection collectAll(Collection objects, RevWalk walk, RepoContext context) throws RepoException, IOException, SVNException {
        // Iterating the RevWalk yields the commits reachable from the marked starts; a tree shared
        // by two commits has its id added once for each of them.
        for (RevCommit commit : walk) {
            RevTree tree = commit.getTree();
            objects.add(ObjectRef.fromNonZero(commit.getId()));
            objects.add(ObjectRef.fromNonZero(tree.getId()));
            objects = collectTree(objects, context, tree);
        }

        return objects;
    }

    /**
     * parseBody loads the headers, so getTree and getObject can be used on the result.
     */
    private static RevObject parseObject(ObjectRef objectId, RevWalk walk) throws RepoException, IOException {
        RevObject object = walk.parseAny(objectId.getObjectId());
        if (object == null) {
            throw new RepoException("Cannot load object " + objectId);
        } else {
            walk.parseBody(object);
            return object;
        }
    }

    /**
     * Replays the tree through a TreeBuilder without flattening, and the listener adds the ids it
     * sees into the same collection that is returned.
     */
    private static Collection collectTree(Collection objects, RepoContext context, RevTree tree) throws RepoException, IOException, SVNException {
        TreeBuilder builder = new TreeBuilder();
        TreeReplay replay = new TreeReplay(context, ObjectRef.fromNonZero(tree.getId()));
        builder.addCursor(replay);
        builder.setFlatten(false);
        CollectingWalkListener listener = new CollectingWalkListener(objects);
        builder.setFlags(listener);
        builder.build();
        return objects;
    }

    // Commits are marked as walk starts; tags are followed to their targets
    private static Collection collectObjectsFrom(Collection objects, RevWalk walk, ObjectRef objectId) throws IOException {
        // Commits are not added here: collectAll adds them while walking. Trees and blobs that
        // refs point at directly are added by id only, and their contents are not walked.
        RevObject object = walk.parseAny(objectId.getObjectId());
        walk.parseBody(object);
        switch(object.getType()) {
            case 1:
                RevCommit commit = (RevCommit)object;
                walk.markStart(commit);
                return objects;
            case 4:
                RevTag tag = (RevTag)object;
                objects.add(ObjectRef.fromNonZero(object.getId()));
                // Tag chains are followed recursively until the target is no longer a tag, with
                // each tag's id added along the way.
                return collectObjectsFrom(objects, walk, ObjectRef.wrap(tag.getObject()));
            default:
                objects.add(ObjectRef.fromNonZero(object.getId()));
                return objects;
        }
    }

    private static EolCanonicalizingInputStream openEolStream(File file) throws RepoException {
        InputStream stream = IoUtils.openForReading(file);
        // With binary detection off, every CRLF pair is converted, even in binary files, so
        // measured length and written content always agree.
        return new EolCanonicalizingInputStream(new BufferedInputStream(stream), false);
    }

    /**
     * With closeAfter false the stream is left open for the caller. Failures while closing are
     * ignored, so they cannot hide the result.
     */
    private static boolean isBinaryStream(InputStream stream, boolean closeAfter) throws RepoException {
        try {
            return RawText.isBinary(stream);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            try {
                if (closeAfter) {
                    stream.close();
                }
            } catch (IOException e) {
            }

        }

    }

    /**
     * Copies the reflog of branch into the .svngit directory under backupName; false when the
     * branch has no reflog to keep.
     */
    public static boolean backupReflog(RepoContext context, BranchName branch, String backupName) throws RepoException {
        File log = context.getWorkingCopy().getLogFileFor(branch);
        if (log == null || !log.isFile()) {
            return false;
        }
        File backup = new File(context.getWorkingCopy().getSvngitDir(), backupName);
        // The parent directories are created first, so backupName may include subdirectories.
        IoUtils.makeDirectory(backup.getParentFile());
        IoUtils.copyTo(log, backup);
        return true;
    }

    /**
     * Puts back the reflog saved by backupReflog and removes the copy; with no copy made, the
     * reflog written since then is removed.
     */
    public static void restoreReflog(RepoContext context, BranchName branch, String backupName, boolean backupCreated) throws RepoException {
        File log = context.getWorkingCopy().getLogFileFor(branch);
        if (log == null) {
            return;
        }
        File backup = new File(context.getWorkingCopy().getSvngitDir(), backupName);
        // backupCreated must be the value backupReflog returned: true puts the saved log back and
        // deletes the copy, while false deletes the current log because there was none before.
        if (backupCreated) {
            IoUtils.copyTo(backup, log);
            IoUtils.deleteFile(backup);
        } else {
            IoUtils.deleteFile(log);
        }
    }

    /**
     * Inserts a tree with no entries and flushes it so other readers can see it; the content is
     * fixed, so every call returns the same id.
     */
    public static ObjectRef emptyTree(RepoContext context) throws RepoException {
        ObjectInserter inserter = context.getRepository().newObjectInserter();
        try {
            ObjectRef tree = ObjectRef.wrap(inserter.insert(Constants.OBJ_TREE, new byte[0]));
            inserter.flush();
            return tree;
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            inserter.release();
        }
    }

    public static String getCommitMessage(RevCommit commit) {
        return normalizeMessage(commit.getFullMessage());
    }

    /**
     * A null message becomes the empty string. Otherwise line endings are converted to LF before
     * the default GitSvnIdParser format's removeValue is applied, so it works on LF-only text.
     */
    public static String normalizeMessage(String message) {
        if (message == null) {
            return "";
        } else {
            String normalized = EscapeUtil.toLf(message);
            HeaderField parser = GitSvnIdParser.defaultFormat();
            return parser.removeValue(normalized);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At a call such as throw sneakyThrow(e), T is inferred as RuntimeException, and the
        // erased cast does nothing at run time, so the original throwable propagates as is.
        throw (T)thrown;
    }
}
