package app.repo.ops;

import app.bridge.fetch.DeltaEditor;
import app.bridge.fetch.FilteringEditor;
import app.repo.tree.ReplayEditor;
import app.soldevel.PathUtils;

/**
 * Keeps out of a commit the Git files whose content the sync translates into SVN properties:
 * .gitignore (svn:ignore), .gitattributes (svn:eol-style, svn:mime-type), .gitsvnextmodules
 * (svn:externals) and .gitsvnattributes (other properties), each only while the notifier has that
 * translation on. Paths are matched by their last segment, so the delete of such a file is kept
 * out as well.
 */
class FilterEditor extends FilteringEditor {
    private Notifier notifier;

    FilterEditor(DeltaEditor delegate) {
        super(delegate);
        // Until setNotifier is called, the default applies: ignores and eol-style are on, so only
        // .gitignore and .gitattributes are kept out.
        notifier = Notifier.DEFAULT;
    }

    void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    protected boolean acceptPath(String path, boolean isFile) {
        // Only the last segment counts, so "a/b/.gitignore" and ".gitignore" are both kept out.
        // isFile is not checked, so a directory with one of these names is kept out too.
        String name = PathUtils.baseName(path);
        if (notifier.isProcessIgnores() && ".gitignore".equals(name)) {
            return false;
        }
        if (notifier.isProcessEols() && ".gitattributes".equals(name)) {
            return false;
        }
        if (notifier.isProcessExternals() && ".gitsvnextmodules".equals(name)) {
            return false;
        }
        if (notifier.isProcessOtherProperties() && ReplayEditor.GIT_SVN_ATTRIBUTES.equals(name)) {
            return false;
        }
        return true;
    }
}
