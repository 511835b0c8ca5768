package app.repo.ops;

import app.bridge.fetch.DeltaEditor;
import app.bridge.fetch.FilteringEditor;
import app.bridge.fetch.TraversalFilter;

/**
 * Keeps out of a commit the Git files whose content the sync translates into SVN properties:
 * .gitignore (svn:ignore), .gitattributes (svn:eol-style, svn:mime-type), .gitsvnextmodules
 * (svn:externals) and .gitsvnattributes (other properties), each only while the notifier has that
 * translation on.
 */
class FilterEditor extends FilteringEditor {
    private Notifier notifier;

    FilterEditor(DeltaEditor delegate) {
        super(delegate);
        notifier = Notifier.DEFAULT;
    }

    void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    protected boolean acceptPath(String path, boolean isFile) {
        if (!isFile) {
            return true;
        }
        if (notifier.isProcessIgnores() && TraversalFilter.copyFilter.accepts(null, path, isFile)) {
            return false;
        }
        if (notifier.isProcessEols() && TraversalFilter.addFilter.accepts(null, path, isFile)) {
            return false;
        }
        if (notifier.isProcessExternals() && TraversalFilter.replaceFilter.accepts(null, path, isFile)) {
            return false;
        }
        if (notifier.isProcessOtherProperties() && TraversalFilter.kindFilter.accepts(null, path, isFile)) {
            return false;
        }
        return true;
    }
}
