package org.tmatesoft.translator.install;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.ProductInfo;

import gitsvn.core.internal.lib.errors.CoreException;
import gitsvn.core.internal.lib.repo.edit.CommitEditor;
import gitsvn.core.internal.lib.svn.ChangeHook;

/**
 * On every add or remove, this hook sets the "<prefix>:lock" directory property through the
 * editor. The before-callbacks, updates and renames do nothing.
 */
class LockPropertyHook implements ChangeHook {

    /**
     * This single instance is shared and holds a null value. That null is what onAdd and onRemove
     * pass to changeDirProperty.
     */
    public static final LockPropertyHook LOCK_HOOK = new LockPropertyHook(
            ProductInfo.getInstance().getPropertyPrefix() + ":lock",
            null
    );

    private final String propertyName;
    private final SVNPropertyValue propertyValue;

    private LockPropertyHook(String propertyName, SVNPropertyValue propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public void beforeAdd(CommitEditor editor, String path) {
    }

    public void onAdd(CommitEditor editor, String path) throws CoreException, IOException, SVNException {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void beforeRemove(CommitEditor editor, String path) {
    }

    public void onRemove(CommitEditor editor, String path) throws CoreException, IOException, SVNException {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void beforeUpdate(CommitEditor editor, String path) {
    }

    public void onUpdate(CommitEditor editor, String path) {
    }

    public void beforeRename(CommitEditor editor, String path) {
    }

    public void onRename(CommitEditor editor, String path) {
    }
}
