/*
 * Callback for add, open and close events on directories and files during a delta edit; each visit
 * receives the editor and the current edit item. The add and open visits return a boolean to the
 * caller, while the close visits return nothing, and closing a file also passes the text checksum.
 * Three shared instances are exposed as constants.
 */
package app.bridge.fetch;

import app.errors.RepoException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

public interface EditCallback
{

    public static final EditCallback CHECK_ONLY = new CheckOnlyVisitor();
    public static final EditCallback RECURSE = new RecurseVisitor();
    public static final EditCallback APPLY_PROPS = new ApplyPropsVisitor();

    public boolean visitAddDir (DeltaEditor editor, EditItem edit, String path, long rev) throws RepoException, IOException, SVNException;

    public boolean visitOpenDir (DeltaEditor editor, EditItem edit, long rev) throws RepoException, IOException, SVNException;

    public void visitCloseDir (DeltaEditor editor, EditItem edit) throws RepoException, IOException, SVNException;

    public boolean visitAddFile (DeltaEditor editor, EditItem edit, String path, long rev) throws RepoException, IOException, SVNException;

    public boolean visitOpenFile (DeltaEditor editor, EditItem edit, long rev) throws RepoException, IOException, SVNException;

    public void visitCloseFile (DeltaEditor editor, EditItem edit, String checksum) throws RepoException, IOException, SVNException;
}
