/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.io.diff;

/**
 * One window of a text delta. Windows here carry new text only: each window holds the next
 * part of the file's new content, so applying the windows in order writes the whole new text.
 */
public class SVNDiffWindow {

    private final long sourceViewOffset;
    private final byte[] newData;

    public SVNDiffWindow(long sourceViewOffset, byte[] newData) {
        this.sourceViewOffset = sourceViewOffset;
        this.newData = newData == null ? new byte[0] : newData;
    }

    public long getSourceViewOffset() {
        return sourceViewOffset;
    }

    public int getNewDataLength() {
        return newData.length;
    }

    /**
     * Always the new-data length in this stub; SVNKit keeps the target length as a separate field.
     */
    public int getTargetViewLength() {
        return newData.length;
    }

    /**
     * The bytes this window adds to the new text.
     */
    public byte[] getNewData() {
        return newData;
    }

    @Override
    public String toString() {
        return "window(" + sourceViewOffset + ", " + newData.length + " new bytes)";
    }
}
