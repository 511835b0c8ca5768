/*
 * Editor that forwards each delta-edit event to a FileSink, cutting paths down to their last
 * segment because the sink works relative to the directory currently open. targetRevision has to
 * come first: it stores the revision that every later openNode call passes on. beginNodeRevision
 * opens a node against an existing branch commit and seeds it with that commit's tree. addDir with
 * a copy source first installs the copied subtree as a record and then opens it as a new
 * directory. The keep, copy, rename and merge flags are only passed through to the driver built
 * for copies.
 */
package app.bridge.fetch;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.soldevel.CommitInfo;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.repo.tree.EditContext;
import app.git.attributes.RevisionEditor;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class RevisionEditor2
extends NoOpEditor
{

    private final RepoContext repoAccess;
    private final CommitInfo nodeStore;
    private final FileSink sink;
    private final boolean keepDeletes;
    private final boolean checkCopies;
    private final boolean detectRenames;
    private final boolean detectMerges;
    /**
     * Set by targetRevision; it stays 0 until then, so any node opened earlier is tagged with
     * revision 0.
     */
    private long revision;

    public RevisionEditor2 (
        FileSink sink,
        RepoContext repoAccess,
        CommitInfo nodeStore,
        boolean keepDeletes,
        boolean checkCopies,
        boolean detectRenames,
        boolean detectMerges
    ) {
        this.repoAccess = repoAccess;
        this.sink = sink;
        this.nodeStore = nodeStore;
        this.keepDeletes = keepDeletes;
        this.checkCopies = checkCopies;
        this.detectRenames = detectRenames;
        this.detectMerges = detectMerges;
    }

    @Override
    public void targetRevision (long revision) {
        this.revision = revision;
    }

    @Override
    public void beginNode (Branch b, String path, long rev) throws RepoException {
        // When there is no path, copyRev becomes -1, which TreeWriter.openNode reads as a
        // revision-pair open instead of a between-revisions open.
        sink.openNode(b, revision, path, (path == null) ? -1 : rev);
    }

    @Override
    public void beginNodeRevision (Branch b, long rev) throws RepoException {
        // Looks up this branch's commit at or after rev. When there is none, the node is still
        // opened but no commit is set on it.
        ObjectRef sourceCommit = nodeStore.getRevisionInfo(b.toRef()).getCommitAtOrAfter(rev);
        // A null name with the real rev makes TreeWriter open between revision and rev on the same
        // branch, unless rev is -1.
        sink.openNode(b, revision, null, rev);
        if (sourceCommit != null) {
            // The sink stores the tree of the source commit, not the commit itself.
            ObjectRef r = repoAccess.findTreeOfCommit(sourceCommit);
            sink.setCommit(r);
        }
    }

    @Override
    public void finishNode () {}

    @Override
    public void endNode (Branch b) throws RepoException {
        super.endNode(b);
    }

    @Override
    public void deleteEntry (String path, long rev) throws RepoException {
        String name = PathUtils.baseName(path);
        sink.deleteEntry(name);
    }

    @Override
    public void addDir (String path, String copyPath, long copyRev) throws RepoException {
        String name = PathUtils.baseName(path);
        // addSubtree runs first, so the copied record is set on the current node before
        // openDirectory names that node and enters it.
        addSubtree(name, copyPath, copyRev);
        // The flags say the directory need not exist beforehand and is expected to be new.
        sink.openDirectory(name, false, true);
    }

    @Override
    public void openDir (String path, long rev) throws RepoException {
        String name = PathUtils.baseName(path);
        sink.openDirectory(name, false, false);
    }

    @Override
    public void closeDir () throws RepoException {
        sink.closeDirectory();
    }

    @Override
    public void addFile (String path, String copyPath, long copyRev) throws RepoException {
        String name = PathUtils.baseName(path);
        // The copy source of an added file is not used; the file is opened as new and is not
        // required to exist.
        sink.openFileEntry(name, false, true);
    }

    @Override
    public void openFile (String path, long rev) throws RepoException {
        String name = PathUtils.baseName(path);
        // An opened file must already exist; TreeWriter.checkEntry enforces this with Check.fail.
        sink.openFileEntry(name, true, false);
    }

    @Override
    public void changeFileProperty (String path, String name, SVNPropertyValue value) throws RepoException {
        sink.setFileProperty(name, value);
    }

    @Override
    public void changeDirProperty (String path, SVNPropertyValue value) throws RepoException {
        sink.setDirProperty(path, value);
    }

    @Override
    public void closeFile (String path, String checksum) {
        // The checksum is not compared here; the sink only closes the entry.
        sink.closeFileEntry();
    }

    // Copies the tree of the copy source into this directory as a single record.
    private void addSubtree (String path, String copyPath, long copyRev) throws RepoException {
        // Without a copy source, nothing is installed and the directory is opened as a plain new
        // one.
        if (copyPath != null) {
            // Builds a separate driver with the same flags and a no-op revision editor, and opens
            // copyPath at copyRev with no branch. This driver is independent of the sink's own
            // driver.
            EditContext node = new EditDriver2(repoAccess, nodeStore, keepDeletes, checkCopies, detectRenames, detectMerges, true, RevisionEditor.NOOP).openBranch(null, -1, copyPath, copyRev);
            node.sortEntries();
            SubmoduleRecord content = node.getEntry();
            node.setName((String) null);
            // The record takes the destination name, so copying trunk/lib into a new directory
            // vendor stores the record under vendor.
            content.setUrl(path);
            sink.setRecord(content);
        }
    }
}
