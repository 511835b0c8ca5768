package app.git.attributes;

class InheritedFilter implements PropertyMatcher {

    final ConflictHandler editor;

    InheritedFilter(ConflictHandler editor) {
        this.editor = editor;
    }

    /**
     * Matches exactly the keys the editor accepts in handles.
     */
    public boolean matches(String name) {
        return editor.handles(name);
    }
}
