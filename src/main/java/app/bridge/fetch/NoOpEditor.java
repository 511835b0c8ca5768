/*
 * Base editor that implements every DeltaEditor callback as doing nothing, so subclasses override
 * only the events they handle. closeEdit and textDeltaChunk return null unless a subclass
 * overrides them. The node hooks (beginNode, beginNodeRevision, finishNode, endNode) are empty
 * too, so a subclass that calls super for them gets no effect.
 */
package app.bridge.fetch;

import app.errors.RepoException;
import app.repo.ops.Branch;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class NoOpEditor
implements DeltaEditor {

    /**
     * The root revision is ignored here; a subclass that needs the edit's revision overrides
     * targetRevision.
     */
    @Override
    public void openRoot (long rev) {}

    @Override
    public void absentDir (String name) {}

    @Override
    public void absentFile (String name) {}

    @Override
    public void abortEdit () {}

    @Override
    public void beginNode (Branch b, String path, long rev) throws RepoException {}

    @Override
    public void beginNodeRevision (Branch b, long rev) throws RepoException, SVNException {}

    @Override
    public void finishNode () throws RepoException {}

    @Override
    public void endNode (Branch b) throws RepoException {}

    @Override
    public void targetRevision (long rev) {}

    @Override
    public void deleteEntry (String name, long rev) throws RepoException {}

    @Override
    public void addDir (String name, String copyPath, long copyRev) throws RepoException {}

    @Override
    public void openDir (String name, long baseRevision) throws RepoException {}

    @Override
    public void changeDirProperty (String key, SVNPropertyValue value) throws RepoException, IOException, SVNException {}

    @Override
    public void closeDir () throws RepoException {}

    @Override
    public void addFile (String name, String copyPath, long copyRev) throws RepoException {}

    @Override
    public void openFile (String name, long baseRevision) throws RepoException {}

    @Override
    public void changeFileProperty (String name, String key, SVNPropertyValue value) throws RepoException {}

    @Override
    public void closeFile (String name, String textChecksum) throws RepoException {}

    @Override
    public SVNCommitInfo closeEdit () {
        return null;
    }

    @Override
    public void applyTextDelta (String baseFile, String targetChecksum) {}

    @Override
    public OutputStream textDeltaChunk (String name, SVNDiffWindow diffWindow) throws SVNException {
        return null;
    }

    @Override
    public void textDeltaEnd (String name) {}

    /**
     * Nothing is held back in this base, so flushing has no work to do.
     */
    @Override
    public void flush () throws RepoException {

    }
}
