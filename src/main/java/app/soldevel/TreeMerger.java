/*
 * Writes a merge as a set of commits and returns the tree that HEAD then points to. First it
 * writes a commit copied from baseCommit, with every parent id and an empty message. Then, for
 * each position, it writes a copy of the commit behind that tree reference, whose only parent is
 * the matching entry in parents. parents and trees must be the same length. The ordered list goes
 * to the CommitStrategy, and afterwards HEAD is read back.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.CommitStrategy;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class TreeMerger {

	public static ObjectRef commitMerge(RepoContext configRepository,
			RevCommit baseCommit, List parents, List trees,
			CommitStrategy commitStrategy) throws RepoException {
		Check.requireEqualInts(parents.size(), trees.size());
		int parentsCount = parents.size();
		ObjectId[] parentIds = new ObjectId[parentsCount];
		List mergeCommits = new ArrayList();
		for (int i = 0; i < parentIds.length; i++) {
			parentIds[i] = ((ObjectRef) parents.get(i)).getObjectId();
		}

		CommitBuilder mergeCommitData = BranchResolver
				.toCommitBuilder(baseCommit);
		mergeCommitData.setParentIds(
				parentIds);
		mergeCommitData.setMessage("");
		// The merge commit goes first in the list; with two parents the list ends up as the merge
		// commit followed by two per-parent commits.
		mergeCommits.add(configRepository.writeCommit(mergeCommitData));

		for (int i = 0; i < parentIds.length; i++) {
			RevCommit parent = configRepository.parseCommit((ObjectRef) trees
					.get(i));
			CommitBuilder svnCommit = BranchResolver.toCommitBuilder(parent);
			svnCommit.setParentId(parentIds[i]);
			mergeCommits.add(configRepository.writeCommit(svnCommit));
		}
		if (mergeCommits.size() == 0)
			throw new RepoException("Empty commits list");
		
		commitStrategy.apply(configRepository, mergeCommits);
		ObjectRef headRef = configRepository.findBlob(BranchName.HEAD);
		if (headRef == null)
			throw new RepoException(
					"Cannot resolve merge: cannot resolve HEAD commit");
		RevCommit headCommit = configRepository.parseCommit(headRef);
		return ObjectRef.fromNonZero(headCommit.getTree().getId());
	}
	
}
