/*
 * Resolves every path to itself, ignoring the given prefix.
 */
package app.repo.ops;

class PassThroughRemoteResolver implements RemoteResolver {
	
	@Override
	public PathValue resolve(String pathPrefix, PathValue path) {
		return path;
	}
}
