/*
 * Holds a path, a revision number and a commit id together, and renders them as
 * path@revision=commit. EMPTY has a null path and commit and revision -1.
 */
package app.repo.ops;

public class RevisionInfo {
    public RevisionInfo( String path, long revision, ObjectRef commitId ) {
        this.path = path;
        this.revision = revision;
        this.commitId = commitId;
    }

    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    public ObjectRef getCommitId() {
        return commitId;
    }

    @Override
    public String toString() {
        // Null parts print as "null", so EMPTY prints "null@-1=null".
        return getPath() + "@" + getRevision() + "=" + getCommitId();
    }

    private String path;
    private long revision;
    private ObjectRef commitId;

    public static final RevisionInfo EMPTY = new RevisionInfo( null, -1, null );
}
