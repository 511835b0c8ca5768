/*
 * Bundles the objects that one revision fetch works with: a TreeWriter built from the
 * RevisionEditor options, a FetchEditor root baton writing into it, and the LogEntry supplying the
 * revision. The options' recursive flag selects the merge handler and the merge-info component
 * together. Callers bracket work with beginOperation and endOperation. isBusy reports true while
 * any operation is open or the session has been marked inactive.
 */
package app.bridge.fetch;

import app.soldevel.LogEntry;

class EditorSession
{
    private FileSink editor;
    private ConfigurableEditor rootBaton;
    private LogEntry revisionSource;
    private int openCount;
    private boolean active;
    final RevisionEditor options;

    public EditorSession(final RevisionEditor options, final LogEntry revisionSource)
    {
        this.options = options;
        this.editor  = new TreeWriter(options.session, options.callbacks,
                                      options.fetchContent,
                                      options.fetchProperties,
                                      options.ignoreAncestry,
                                      options.ignoreErrors,
                                      options.pathTracker);
        // The listener is attached before the editor is handed to the log handler and to the root
        // baton.
        this.editor.setListener(options.listener);

        MergeHandler mergeHandler;
        // When recursive, the session gets PREFERRED plus a MergeInfoReader; otherwise it gets
        // NATURAL plus a MergeInfoTracker. Both components share the editor, session, callbacks
        // and root path.
        if (options.recursive)
            mergeHandler = MergeHandler.PREFERRED;
        else
            mergeHandler = MergeHandler.NATURAL;

        BaseEditor logHandler;
        if (options.recursive)
            logHandler = new MergeInfoReader(editor, options.session, options.callbacks, options.rootPath);
        else
            logHandler = new MergeInfoTracker(editor, options.session, options.callbacks, options.rootPath);

        rootBaton = new FetchEditor(editor, options.session, options.callbacks,
                                    mergeHandler, logHandler,
                                    options.ignoreKeywords, options.logLevel);
        // The root baton gets the same LogEntry that getRevisionSource and getRevision read from.
        rootBaton.setCallback(revisionSource);
        this.openCount = 0;
        this.revisionSource = revisionSource;
        this.active = true;
    }

    public long getRevision() {
        return revisionSource.getRevision();
    }

    public LogEntry getRevisionSource() {
        return revisionSource;
    }

    public FileSink getEditor() {
        return editor;
    }

    public ConfigurableEditor getRootBaton() {
        return rootBaton;
    }

    /**
     * A new session is active with zero open operations, so it is not busy until beginOperation or
     * setActive(false) is called.
     */
    public boolean isBusy() {
        return openCount > 0 || (! active);
    }

    public void beginOperation() {
        ++openCount;
    }

    public void endOperation() {
        // The counter is not checked against zero, so each call must pair with an earlier
        // beginOperation.
        --openCount;
    }

    public void setActive(final boolean hasTree) {
        this.active = hasTree;
    }
}
