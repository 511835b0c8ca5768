/*
 * Single-method strategy for applying journals to a repository, with FailingMerger as the shared
 * default.
 */
package app.repo.ops;

import java.util.List;

import app.soldevel.RepoContext;
import app.errors.RepoException;

public interface CommitStrategy {
  public static final CommitStrategy DEFAULT = new FailingMerger();

  void apply(RepoContext db, List journals) throws RepoException;
}
