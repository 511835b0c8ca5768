/*
 * Records a single editor call, an add, open or property change on a file or directory, so that
 * applyTo can replay it later onto any DeltaEditor.
 */
package app.bridge.fetch;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

import app.errors.RepoException;

class EditOperation {

    /**
     * Selects the file or the directory variant of each replayed call.
     */
    private final boolean isFile;
    private final String path;
    /**
     * Sent as the copy revision for ADD and as the base revision for OPEN; CHANGE_PROPERTY does
     * not use it.
     */
    private final long revision;
    /**
     * Package-visible, unlike the other fields, so other classes in this package can read the
     * kind.
     */
    final EditAction kind;
    /**
     * Copy source passed only by ADD.
     */
    private final String copyPath;
    /**
     * propName and propValue are used only by CHANGE_PROPERTY.
     */
    private final String propName;
    private final SVNPropertyValue propValue;

    /**
     * Stores each argument as given; no field is checked against the kind.
     */
    public EditOperation(boolean isFile, String path, long revision, EditAction kind, String copyPath, String propName, SVNPropertyValue propValue) {
        this.isFile = isFile;
        this.path = path;
        this.revision = revision;
        this.kind = kind;
        this.copyPath = copyPath;
        this.propName = propName;
        this.propValue = propValue;
    }

    /**
     * Replays the recorded edit. For OPEN, revision is passed as the base revision. For a
     * directory property change, path is not passed because changeDirProperty has no path
     * argument. Any other kind does nothing.
     */
    public void applyTo(DeltaEditor editor) throws RepoException, IOException, SVNException {
        switch (kind) {
            case ADD:
                if (isFile) {
                    editor.addFile(path, copyPath, revision);
                } else {
                    editor.addDir(path, copyPath, revision);
                }
                break;
            case OPEN:
                if (isFile) {
                    editor.openFile(path, revision);
                } else {
                    editor.openDir(path, revision);
                }
                break;
            case CHANGE_PROPERTY:
                if (isFile) {
                    editor.changeFileProperty(path, propName, propValue);
                } else {
                    editor.changeDirProperty(propName, propValue);
                }
                break;
            default:
                break;
        }
    }
}
