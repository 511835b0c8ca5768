package app.git.attributes;

class RecursiveFilter implements PropertyMatcher {

    final ConflictHandler editor;

    RecursiveFilter(ConflictHandler editor) {
        this.editor = editor;
    }

    /**
     * Matches exactly the keys the editor accepts in isPropertyFiltered.
     */
    public boolean matches(String key) {
        return editor.isPropertyFiltered(key);
    }
}
