package app.repo.ops;

/**
 * A location in the Subversion repository, at a revision or at HEAD (-1).
 */
public class RevisionLocator {
    private final SvnUrl location;
    private final long revision;

    public static RevisionLocator at(SvnUrl location, long revision) {
        return new RevisionLocator(location, revision);
    }

    public static RevisionLocator atHead(SvnUrl location) {
        // HEAD is stored as revision -1, so at(location, -1) gives the same state.
        return new RevisionLocator(location, -1);
    }

    private RevisionLocator(SvnUrl location, long revision) {
        this.location = location;
        this.revision = revision;
    }

    public SvnUrl getLocation() {
        return location;
    }
}
