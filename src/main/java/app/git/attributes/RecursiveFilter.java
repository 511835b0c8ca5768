package app.git.attributes;

class RecursiveFilter implements PropertyMatcher {

    final ConflictHandler editor;

    RecursiveFilter(ConflictHandler editor) {
        this.editor = editor;
    }

    /**
     * Matches exactly the keys the editor accepts in handles.
     */
    public boolean matches(String key) {
        return editor.handles(key);
    }
}
