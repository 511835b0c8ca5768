package app.repo.ops;

/**
 * DEFAULT is a shared instance used when no custom resolver is supplied.
 */
public interface RemoteResolver {
    RemoteResolver DEFAULT = new DefaultRemoteResolver();

    PathValue resolve(String url, PathValue defaultPath);
}
