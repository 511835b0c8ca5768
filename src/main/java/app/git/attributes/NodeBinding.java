/*
 * Callback interface for revision, property and directory events; NONE is a NullPropertyHandler,
 * whose methods all do nothing.
 */
package app.git.attributes;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface NodeBinding {
    NodeBinding NONE = new NullPropertyHandler();

    void setRevision(long revision);

    void setProperty(boolean removed, String path, String key, SVNPropertyValue value);

    void enterDirectory(String path);

    void leaveDirectory(String path);

    void begin();

    void end();
}
