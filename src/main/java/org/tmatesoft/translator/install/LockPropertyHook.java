package org.tmatesoft.translator.install;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.ProductInfo;

import app.bridge.fetch.DeltaEditor;
import app.errors.RepoException;
import app.repo.ops.EventListener;

/**
 * On every directory add or delete, this hook sets the "<prefix>:lock" directory property through the
 * editor. The before-callbacks and opens do nothing.
 */
class LockPropertyHook implements EventListener {

    /**
     * This single instance is shared and holds a null value. That null is what afterAddDir and afterDelete
     * pass to changeDirProperty.
     */
    public static final LockPropertyHook LOCK_HOOK = new LockPropertyHook(
            ProductInfo.getInstance().getName() + ":lock",
            null
    );

    private final String propertyName;
    private final SVNPropertyValue propertyValue;

    private LockPropertyHook(String propertyName, SVNPropertyValue propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public void beforeAddDir(DeltaEditor editor, String path) {
    }

    public void afterAddDir(DeltaEditor editor, String path) throws RepoException, IOException, SVNException {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void beforeDelete(DeltaEditor editor, String path) {
    }

    public void afterDelete(DeltaEditor editor, String path) throws RepoException, IOException, SVNException {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void beforeOpenDir(DeltaEditor editor, String path) {
    }

    public void afterOpenDir(DeltaEditor editor, String path) {
    }

    public void beforeOpen(DeltaEditor editor, String path) {
    }

    public void afterOpen(DeltaEditor editor, String path) {
    }
}
