package org.tmatesoft.translator.suggest;

/**
 * Name and e-mail address of a commit author or committer; equal values are shared through the
 * provider's cache.
 */
class ShelfInfo {

    private final String name;
    private final String path;

    ShelfInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    String getName() {
        return name;
    }

    /**
     * The e-mail address.
     */
    String getPath() {
        return path;
    }

    /**
     * Both fields are compared, with two nulls counting as equal, so instances work as cache keys.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ShelfInfo that = (ShelfInfo) o;
        return (name != null ? name.equals(that.name) : that.name == null)
            && (path != null ? path.equals(that.path) : that.path == null);
    }

    public int hashCode() {
        // For example, a name hash of 2 and a path hash of 5 give 31 * 2 + 5 = 67; a null field
        // counts as zero.
        return 31 * (name != null ? name.hashCode() : 0) + (path != null ? path.hashCode() : 0);
    }

}
