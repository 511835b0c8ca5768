/*
 * Receives a tree edit as a sequence of calls. openNode starts a node,
 * openDirectory/closeDirectory and openFileEntry/closeFileEntry bracket nested entries, and
 * deleteEntry, the property setters and the commit setters act on the entry that is currently
 * open. advance and currentEntry expose the object produced at the current position, while flush
 * and finish end the work. The requireExists and requireNew flags on the open calls state whether
 * the entry is expected to be present already or to be new.
 */
package app.bridge.fetch;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.bridge.svn.core.repo.events.ChangeListener;

import java.io.InputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface FileSink {

    public void openDirectory (String name, boolean requireExists, boolean requireNew) throws RepoException;

    public void closeDirectory () throws RepoException;

    public void openFileEntry (String name, boolean requireExists, boolean requireNew) throws RepoException;

    public void closeFileEntry ();

    public void deleteEntry (String name) throws RepoException;

    public void setCommit (ObjectRef r) throws RepoException;

    public void setRecord (SubmoduleRecord record) throws RepoException;

    public ObjectRef currentEntry () throws RepoException;

    public void advance () throws RepoException;

    public void setCommitFromBytes (byte[] buf, int offset, int len) throws RepoException;

    public void setCommitFromStream (InputStream stream, long length) throws RepoException;

    public void setVerbose (boolean verbose);

    public boolean isFilePresent ();

    public boolean hasContent () throws RepoException;

    public void markAbsent (boolean b, String content, String path, String branch) throws RepoException;

    /**
     * RevisionEditor2 passes a null name with a real revision, or a name with -1 as copyRev when
     * it has no path.
     */
    public void openNode (Branch b, long rev, String name, long copyRev) throws RepoException;

    public void setFileProperty (String key, SVNPropertyValue value) throws RepoException;

    public void setDirProperty (String key, SVNPropertyValue value) throws RepoException;

    public void setListener (ChangeListener l);

    public void setRecursive (boolean recursive);

    public void flush ();

    public void finish ();

    public InputStream openContentStream () throws RepoException;
}
