/*
 * Traversal filter that accepts a path only when its last segment equals the Subversion
 * administrative directory name that SVNKit's SVNFileUtil reports.
 */
package app.bridge.fetch;

import app.repo.ops.Branch;
import app.soldevel.PathUtils;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

class AdminDirFilter
extends TraversalFilter {

    @Override
    public boolean accepts (Branch b, String path, boolean isDir) {
        return SVNFileUtil.getAdminDirectoryName().equals(PathUtils.baseName(path));
    }
}
