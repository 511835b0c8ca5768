package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;

import java.util.Collections;

/**
 * Looks up the merge info that a commit's change set carries.
 */
class RefRegistryImpl implements ObjectLookup {
  private final RepoContext repository;

  RefRegistryImpl(RepoContext repository) {
    this.repository = repository;
  }

  /**
   * The list holds only this ref, and the callee cannot change it.
   */
  public ObjectLoader lookupPack(ObjectRef objectId) throws RepoException {
    return repository.summarizeChanges(Collections.singletonList(objectId));
  }
}
