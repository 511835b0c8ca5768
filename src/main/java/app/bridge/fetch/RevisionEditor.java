/*
 * Fans one stream of tree edits out to several per-revision sessions, so that a single update
 * spanning several glued log entries gives one commit per entry. Branch-level calls (openNode,
 * endNode) first choose the active sessions by the branch path. Path-level calls then route each
 * change through ownerOf, so a change reaches the session of the entry that made it and every
 * later session. The shared path field follows the directory nesting of the sink calls. Sessions
 * are added by addLogEntry, configured by the set* methods, driven by the editor calls, and
 * dropped by reset before the next batch.
 */
package app.bridge.fetch;

import app.bridge.svn.core.repo.events.ChangeListener;
import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.repo.ops.ReceiveStats;
import app.repo.ops.StepObserver;
import app.repo.ops.SubmoduleRecord;
import app.soldevel.CommitInfo;
import app.soldevel.IoUtils;
import app.soldevel.LogEntry;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.soldevel.RevisionMapper;
import app.soldevel.RevisionResolver;
import app.soldevel.SpillableBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Editor of the glue fetch, which takes several log entries in one update; each EditorSession
 * builds the tree writer and fetch editor of one of those revisions from the values held here.
 */
public class RevisionEditor extends NoOpEditor implements FileSink
{
    final RepoContext session;
    final CommitInfo callbacks;
    /** Picks the merge-info reader over the merge-info tracker for the parents. */
    final boolean recursive;
    final boolean fetchContent;
    final boolean fetchProperties;
    final boolean ignoreAncestry;
    final boolean ignoreErrors;
    /** Tags commits of branches under the tags binding. */
    final boolean ignoreKeywords;
    final app.git.attributes.RevisionEditor pathTracker;
    final String rootPath;
    final ReceiveStats logLevel;
    /**
     * Unlike the final settings above, this is set after construction through setListener.
     */
    ChangeListener listener;

    /** One session per glued log entry, in revision order. */
    private final List<EditorSession> sessions = new ArrayList<EditorSession>();
    /** Directory the file sink calls are at, relative to the location like the log entry paths. */
    private String path;

    public RevisionEditor(
        RepoContext session,
        CommitInfo callbacks,
        boolean recursive,
        boolean fetchContent,
        boolean fetchProperties,
        boolean ignoreAncestry,
        boolean ignoreErrors,
        boolean ignoreKeywords,
        app.git.attributes.RevisionEditor pathTracker,
        String rootPath,
        ReceiveStats logLevel)
    {
        this.session = session;
        this.callbacks = callbacks;
        this.recursive = recursive;
        this.fetchContent = fetchContent;
        this.fetchProperties = fetchProperties;
        this.ignoreAncestry = ignoreAncestry;
        this.ignoreErrors = ignoreErrors;
        this.ignoreKeywords = ignoreKeywords;
        this.pathTracker = pathTracker;
        this.rootPath = rootPath;
        this.logLevel = logLevel;
    }

    public void setListener(ChangeListener listener)
    {
        this.listener = listener;
    }

    public void addLogEntry(LogEntry entry)
    {
        // The list order becomes the commit order in finishNode, so entries should arrive here in
        // ascending revision.
        sessions.add(new EditorSession(this, entry));
    }

    public long[] getRevisions()
    {
        // Holds one element per session, in list order; after reset the array is empty.
        long[] revisions = new long[sessions.size()];
        for (int i = 0; i < revisions.length; i++)
            revisions[i] = sessions.get(i).getRevision();
        return revisions;
    }

    /**
     * Drops the sessions of the batch just fetched.
     */
    public void reset()
    {
        sessions.clear();
    }

    /**
     * This and the setters below configure only the sessions that exist now, so they must run
     * after the batch's addLogEntry calls, and again after each reset.
     */
    public void setFirstFetch(boolean firstFetch)
    {
        for (EditorSession session : sessions)
            session.getRootBaton().setForce(firstFetch);
    }

    public void setEditDriver(EditDriver driver)
    {
        for (EditorSession session : sessions)
            session.getRootBaton().setFilter(driver);
    }

    public void setRevisionResolver(RevisionResolver resolver)
    {
        for (EditorSession session : sessions)
            session.getRootBaton().setReportHandler(resolver);
    }

    public void setCommitPolicy(CommitPolicy policy)
    {
        for (EditorSession session : sessions)
            session.getRootBaton().setValidator(policy);
    }

    public void setRevisionMapper(RevisionMapper mapper)
    {
        for (EditorSession session : sessions)
            session.getRootBaton().setListener(mapper);
    }

    public void setStepObserver(StepObserver observer)
    {
        for (EditorSession session : sessions)
            session.getRootBaton().setOptions(observer);
    }

    // -------------------------------------
    // Branch boundaries.
    // -------------------------------------

    /**
     * Comes from the tree writing editor ahead of beginNode or beginNodeRevision, so the sessions
     * of the branch are picked here.
     */
    @Override
    public void openNode(Branch b, long rev, String name, long copyRev) throws RepoException
    {
        selectSessions(b);
        // Starts directory tracking at the branch root; openDirectory extends it and
        // closeDirectory shortens it.
        path = b.getPath();
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getEditor().openNode(b, rev, name, copyRev);
    }

    @Override
    public void beginNode(Branch b, String copyPath, long copyRev) throws RepoException
    {
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getRootBaton().beginNode(b, copyPath, copyRev);
    }

    @Override
    public void beginNodeRevision(Branch b, long rev) throws RepoException, SVNException
    {
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getRootBaton().beginNodeRevision(b, rev);
    }

    /**
     * Commits the branch once per session in revision order. The sessions all took their parent
     * from the history index as it was before the batch, so each later one is given the commit
     * just made in place of that parent.
     */
    @Override
    public void finishNode() throws RepoException
    {
        // Stays null for the first committed session, which keeps the parent its own handler
        // supplies.
        ObjectRef previous = null;
        for (EditorSession session : sessions)
        {
            if (session.isBusy())
                continue;
            ConfigurableEditor editor = session.getRootBaton();
            // The original handler is kept so it can be put back after the commit, and the wrapper
            // below delegates to it.
            final MergeHandler handler = editor.getRoot();
            if (previous != null)
            {
                final ObjectRef parent = previous;
                // Only oldEntry is swapped. With sessions r10 and r11, r10 commits C1, and r11's
                // handler is then called as order(C1, newEntry, paths), so r11 builds on C1.
                editor.setMergeHandler(new MergeHandler()
                {
                    public List order(ObjectRef oldEntry, ObjectRef newEntry, List paths)
                    {
                        return handler.order(parent, newEntry, paths);
                    }
                });
            }
            try
            {
                editor.finishNode();
            }
            finally
            {
                // Runs even when finishNode throws, so no session keeps a wrapper that points at
                // this round's commit.
                editor.setMergeHandler(handler);
            }
            // Busy sessions are skipped before this line, so the chain passes straight over them
            // to the next committed session.
            previous = editor.getCommitId();
        }
    }

    @Override
    public void endNode(Branch b) throws RepoException
    {
        // Recomputes the selection for b, so the sessions that are ended are chosen by b's own
        // paths whatever branch was opened in between.
        selectSessions(b);
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getRootBaton().endNode(b);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws RepoException, IOException, SVNException
    {
        // Uses the directory that is open now. When ownerOf returns -1, every revision passes the
        // test.
        long owner = ownerOf(path);
        for (EditorSession session : sessions)
            if (!session.isBusy() && session.getRevision() >= owner)
                session.getRootBaton().changeDirProperty(name, value);
    }

    // -------------------------------------
    // File sink.
    // -------------------------------------

    @Override
    public void openDirectory(String name, boolean requireExists, boolean requireNew) throws RepoException
    {
        String child = PathUtils.joinPath(path, name);
        long owner = ownerOf(child);
        for (EditorSession session : sessions)
        {
            // With sessions r10, r11 and r12, and r11 owning the child, r10 gets beginOperation
            // and skips everything until the matching close, while r11 and r12 open the directory.
            if (session.isBusy() || session.getRevision() < owner)
                session.beginOperation();
            else
                session.getEditor().openDirectory(name, requireExists, requireNew);
        }
        // Updated only after the owner lookup used the child path. closeDirectory undoes this with
        // parentPath, so opens and closes must nest.
        path = child;
    }

    @Override
    public void closeDirectory() throws RepoException
    {
        for (EditorSession session : sessions)
        {
            // Pairs with the beginOperation of openDirectory, so each skipped open ends with
            // endOperation rather than a close.
            if (session.isBusy())
                session.endOperation();
            else
                session.getEditor().closeDirectory();
        }
        path = PathUtils.parentPath(path);
    }

    @Override
    public void openFileEntry(String name, boolean requireExists, boolean requireNew) throws RepoException
    {
        // The owner comes from the file's full path, but path itself is left unchanged because
        // files add no nesting level.
        long owner = ownerOf(PathUtils.joinPath(path, name));
        for (EditorSession session : sessions)
        {
            if (session.isBusy() || session.getRevision() < owner)
                session.beginOperation();
            else
                session.getEditor().openFileEntry(name, requireExists, requireNew);
        }
    }

    @Override
    public void closeFileEntry()
    {
        for (EditorSession session : sessions)
        {
            if (session.isBusy())
                session.endOperation();
            else
                session.getEditor().closeFileEntry();
        }
    }

    @Override
    public void deleteEntry(String name) throws RepoException
    {
        // The deletion reaches only the owning entry's session and later ones, so earlier
        // revisions keep the entry.
        long owner = ownerOf(PathUtils.joinPath(path, name));
        for (EditorSession session : sessions)
            if (!session.isBusy() && session.getRevision() >= owner)
                session.getEditor().deleteEntry(name);
    }

    @Override
    public void setCommit(ObjectRef r) throws RepoException
    {
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getEditor().setCommit(r);
    }

    /**
     * The record is named by its url; a copied directory's record comes before the directory is
     * opened. Each further session gets a copy, since the tree keeps the record it is given.
     */
    @Override
    public void setRecord(SubmoduleRecord record) throws RepoException
    {
        // The record's url is joined to the current directory to find the entry that owns the
        // record.
        long owner = ownerOf(PathUtils.joinPath(path, record.getUrl()));
        SubmoduleRecord next = record;
        for (EditorSession session : sessions)
        {
            if (!session.isBusy() && session.getRevision() >= owner)
            {
                session.getEditor().setRecord(next);
                // A new copy is prepared after each use, so the first receiving session gets
                // record itself and each later session gets its own copy.
                next = record.copy();
            }
        }
    }

    @Override
    public ObjectRef currentEntry() throws RepoException
    {
        // Each query answers from the first non-busy session. It returns null when every session
        // is busy or there are none.
        EditorSession session = firstSession();
        return session == null ? null : session.getEditor().currentEntry();
    }

    @Override
    public void advance() throws RepoException
    {
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getEditor().advance();
    }

    @Override
    public void setCommitFromBytes(byte[] buf, int offset, int len) throws RepoException
    {
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getEditor().setCommitFromBytes(buf, offset, len);
    }

    /**
     * The stream can be read only once, so its content is buffered and read again for each
     * session.
     */
    @Override
    public void setCommitFromStream(InputStream stream, long length) throws RepoException
    {
        SpillableBuffer content = new SpillableBuffer();
        try
        {
            // The whole stream is copied first. Closing the buffer ends the writing, so it can be
            // read back once for each session.
            IoUtils.copyStream(stream, content);
            content.close();
            for (EditorSession session : sessions)
            {
                if (session.isBusy())
                    continue;
                InputStream copy = content.openStream(false);
                try
                {
                    // Each session receives the same length as the original stream.
                    session.getEditor().setCommitFromStream(copy, length);
                }
                finally
                {
                    // Each per-session copy is closed even when the editor throws.
                    IoUtils.closeQuietly(copy);
                }
            }
        }
        finally
        {
            // Releases the buffer on both success and failure.
            content.dispose();
        }
    }

    @Override
    public void setVerbose(boolean verbose)
    {
        // Goes to every session, busy ones included, unlike the edit calls.
        for (EditorSession session : sessions)
            session.getEditor().setVerbose(verbose);
    }

    @Override
    public boolean isFilePresent()
    {
        EditorSession session = firstSession();
        // Returns false when there is no non-busy session.
        return session != null && session.getEditor().isFilePresent();
    }

    @Override
    public boolean hasContent() throws RepoException
    {
        EditorSession session = firstSession();
        return session != null && session.getEditor().hasContent();
    }

    @Override
    public void markAbsent(boolean b, String content, String name, String branch) throws RepoException
    {
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getEditor().markAbsent(b, content, name, branch);
    }

    @Override
    public void setFileProperty(String key, SVNPropertyValue value) throws RepoException
    {
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getEditor().setFileProperty(key, value);
    }

    @Override
    public void setDirProperty(String key, SVNPropertyValue value) throws RepoException
    {
        long owner = ownerOf(path);
        for (EditorSession session : sessions)
            if (!session.isBusy() && session.getRevision() >= owner)
                session.getEditor().setDirProperty(key, value);
    }

    @Override
    public void setRecursive(boolean recursive)
    {
        // Like setVerbose, this reaches busy sessions too.
        for (EditorSession session : sessions)
            session.getEditor().setRecursive(recursive);
    }

    /**
     * Serves both the file sink and the delta editor.
     */
    @Override
    public void flush()
    {
        // Every session is flushed, whether busy or not.
        for (EditorSession session : sessions)
            session.getEditor().flush();
    }

    @Override
    public void finish()
    {
        for (EditorSession session : sessions)
            if (!session.isBusy())
                session.getEditor().finish();
    }

    @Override
    public InputStream openContentStream() throws RepoException
    {
        // Content is read from the first non-busy session only.
        return firstSession().getEditor().openContentStream();
    }

    // -------------------------------------
    // Routing.
    // -------------------------------------

    /**
     * Leaves active the sessions whose log entry changes the branch, or the last session when none
     * does (a whole tree fetched for one entry).
     */
    private void selectSessions(Branch b)
    {
        boolean any = false;
        for (EditorSession session : sessions)
        {
            boolean changes = false;
            // The short-circuit stops calling overlaps after the first match. A session whose
            // entry changed /trunk/a is active for branch /trunk.
            for (Object changed : session.getRevisionSource().getContext().getPaths())
                changes = changes || PathUtils.overlaps((String) changed, b.getPath());
            session.setActive(changes);
            any = any || changes;
        }
        // If branch /tags/y overlaps no entry's paths, only the last session, the newest revision,
        // stays active.
        if (!any && !sessions.isEmpty())
            sessions.get(sessions.size() - 1).setActive(true);
    }

    /**
     * Revision of the glued entry that changed the path or one of its parents, which the change
     * belongs to along with every later revision; -1 when no entry did, so all sessions take it.
     * Glued entries never share paths, so at most one entry matches.
     */
    private long ownerOf(String changedPath)
    {
        // With r10 changing /trunk/a and r11 changing /trunk/b, ownerOf("/trunk/b/c") returns 11,
        // so r10 skips the change.
        for (EditorSession session : sessions)
            for (Object changed : session.getRevisionSource().getContext().getPaths())
                if (PathUtils.isPathPrefix(changedPath, (String) changed, false))
                    return session.getRevision();
        // For example, ownerOf("/trunk/x") falls through to here, and the change goes to all
        // sessions.
        return -1;
    }

    private EditorSession firstSession()
    {
        // Busy sessions are passed over, so the result is the lowest-revision session that is not
        // busy.
        for (EditorSession session : sessions)
            if (!session.isBusy())
                return session;
        return null;
    }
}
