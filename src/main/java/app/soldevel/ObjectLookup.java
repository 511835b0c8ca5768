/*
 * Single-method lookup from an object id to an ObjectLoader, with failures reported as
 * RepoException.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;

public interface ObjectLookup {
  ObjectLoader lookupPack(ObjectRef objectId) throws RepoException;
}
