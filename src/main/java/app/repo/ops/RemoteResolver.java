/*
 * Maps a URL and a default PathValue to a resolved PathValue.
 */
package app.repo.ops;

public interface RemoteResolver {
    /**
     * Shared instance of PassThroughRemoteResolver, used where no other resolver is supplied.
     */
    RemoteResolver DEFAULT = new PassThroughRemoteResolver();

    PathValue resolve(String url, PathValue defaultPath);
}
