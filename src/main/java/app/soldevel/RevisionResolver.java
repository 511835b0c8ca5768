/*
 * Maps a layout, a target branch and a revision to a branch name. Two shared resolver instances
 * are exposed as constants.
 */
package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.BranchName;

public interface RevisionResolver {

  String ATTIC_NAME = "svn-attic";
  String ATTIC_REF_PREFIX = "refs/svn-attic/";

  RevisionResolver DEFAULT_RESOLVER = new PlainResolver();
  RevisionResolver FALLBACK_RESOLVER = new FallbackResolver();

  BranchName resolve(Layout revisionSpec, Branch target, long rev);

}
