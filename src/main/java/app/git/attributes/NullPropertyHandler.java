/*
 * Implements every NodeBinding callback as an empty method, so events passed to it are dropped;
 * NodeBinding.NONE is an instance of it.
 */
package app.git.attributes;

import org.tmatesoft.svn.core.SVNPropertyValue;

class NullPropertyHandler implements NodeBinding {

    public void setRevision(long revision) {
    }

    public void setProperty(boolean removed, String path, String key, SVNPropertyValue value) {
    }

    public void enterDirectory(String path) {
    }

    public void leaveDirectory(String path) {
    }

    public void begin() {
    }

    public void end() {
    }
}
