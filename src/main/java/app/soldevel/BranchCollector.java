/*
 * Finds the branches that the revision index knows about in the history of a set of refs.
 * findUnmerged walks back from each ref's tip and collects every commit whose index entry resolves
 * to a branch. excludeReachable then drops each branch whose toRef() is in a caller's collection,
 * and resolveRefs builds that collection by looking up the same refs. The refs collection must
 * hold BranchName elements; any other element fails with ClassCastException.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class BranchCollector {
    private final RepoContext repoContext;
    private final Collection refs;

    public BranchCollector(RepoContext repoContext, Collection refs) {
        this.refs = refs;
        this.repoContext = repoContext;
    }

    public Collection resolveRefs() throws RepoException {
        Collection objectRefs = new ArrayList(refs.size());

        for (Iterator iterator = refs.iterator(); iterator.hasNext(); ) {
            BranchName branchName = (BranchName) iterator.next();
            objectRefs.add(repoContext.lookupRef(branchName));
        }

        return excludeReachable(objectRefs);
    }

    public Collection findUnmerged() throws RepoException {
        RevWalk revWalk = new RevWalk(repoContext.getRepository());
        // A HashSet, so a branch reached from several commits or refs is returned once, as judged
        // by Branch equals and hashCode, in no defined order.
        Set result = new HashSet();

        try {
            revWalk.reset();
            Iterator iterator = refs.iterator();

            // The body runs as two phases of a single pass: while refs remain, each tip is marked
            // as a walk start, and once they run out the walk runs and the loop breaks.
            while (true) {
                if (iterator.hasNext()) {
                    BranchName branchName = (BranchName) iterator.next();
                    // lookupCommit only creates the handle; markStart parses it, and that is where
                    // a missing object surfaces as IOException.
                    RevCommit revCommit = revWalk.lookupCommit(repoContext.resolveBlob(branchName).getObjectId());

                    revWalk.markStart(revCommit);
                    continue;
                }

                revWalk.setRevFilter(RevFilter.ALL);
                iterator = revWalk.iterator();

                while (iterator.hasNext()) {
                    RevCommit revCommit = (RevCommit) iterator.next();
                    ObjectRef objectRef = ObjectRef.fromNonZero(revCommit);
                    BranchLocator branchLocator = repoContext.getRevisionIndex().loadCommit(objectRef);
                    Branch branch = BranchResolver.resolveTarget(repoContext, branchLocator);

                    // A commit with no index entry or no resolvable branch is skipped, and the
                    // walk goes on into its parents.
                    if (branch == null) {
                        continue;
                    }

                    revWalk.markUninteresting(revCommit);
                    result.add(branch);
                }
                break;
            }
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            revWalk.dispose();
        }

        return result;
    }

    public Collection excludeReachable(Collection commitIds) throws RepoException {
        Collection collection = findUnmerged();

        // An empty result is returned at once; otherwise matching branches are removed in place
        // from the same set through its iterator.
        if (collection.size() == 0) {
            return collection;
        }

        for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
            Branch branch = (Branch) iterator.next();
            if (commitIds.contains(branch.toRef())) {
                iterator.remove();
            }
        }

        return collection;
    }
}
