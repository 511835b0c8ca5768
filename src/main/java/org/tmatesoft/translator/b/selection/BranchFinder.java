/*
 * Picks a primary shelf ref for a commit by trying broader and broader sources of candidate refs,
 * then more and more specific shelf names, until the RefRule filter accepts one. Candidates come
 * from the node's own recorded candidates, else from refs rated on the commit paths above it, else
 * from the refs of its edge nodes' trees, else from a shelf named tmp. Each candidate is turned
 * into a shelf RefEntry through the RepositoryContext and wrapped in a TailNode whose natural
 * ancestor is the node's first edge node. findBranch throws a RepoException when no shelf is
 * accepted.
 */
package org.tmatesoft.translator.b.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.errors.RepoException;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.CountAccumulator;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.commitgraph.CommitPath;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.core.rules.RefRule;
import org.tmatesoft.translator.sync.RepositoryContext;

class BranchFinder {

    /**
     * Upper bound on the numeric suffixes tried per candidate in the second pass.
     */
    private static final int maxAttempts = 1000;

    private final RefRule filter;
    private final GraphQuery context;
    private final RepositoryContext shelfService;

    BranchFinder(RefRule filter, GraphQuery context, RepositoryContext shelfService) {
        super();
        this.filter = filter;
        this.context = context;
        this.shelfService = shelfService;
    }

    TailNode findBranch(MutableTailNode mutableTailNode) throws RepoException {
        // The first edge node, if there is one, becomes the natural ancestor of every TailNode
        // tried; with no edges it is null.
        DiffNode ancestor = mutableTailNode.countChildNodes() == 0
            ? null
            : (DiffNode) mutableTailNode.getChildNodes().get(0);

        TailNode resolved = findBranchFor(mutableTailNode, ancestor);
        if (resolved == null) {
            throw new RepoException("Failed to find branch for commit " + mutableTailNode.getNodeName());
        }

        return resolved;
    }

    @SuppressWarnings("unchecked")
    private TailNode findBranchFor(MutableTailNode mutableTailNode, DiffNode ancestor) throws RepoException {
        List<BranchCandidate> candidates = mutableTailNode.getCandidates();

        // Each fallback runs only when every earlier source produced nothing, so a recorded
        // candidate list takes precedence over graph-derived ones.
        if (candidates.isEmpty()) {
            candidates = collectAncestors(mutableTailNode.getNode());
        }

        if (candidates.isEmpty()) {
            candidates = collectNaturalBranches(mutableTailNode);
        }

        if (candidates.isEmpty()) {
            // Last resort is a single candidate for the tmp shelf. createTmpShelf throws if that
            // shelf cannot be resolved, so the list is non-empty past this point.
            RefEntry tmpShelf = createTmpShelf();
            candidates = Collections.singletonList(BranchCandidate.create(tmpShelf, Rating.DEFAULT_RATING));
        }

        RefEntry primary;
        TailNode candidateNode;

        for (BranchCandidate candidate : candidates) {
            primary = candidate.getBranch();
            // A non-shelf candidate is mapped to the shelf with the same short name, and is
            // skipped when no such shelf resolves.
            if (!primary.isShelf()) {
                primary = shelfService.findRefSpec(primary.getShortName(), RefType.SHELF);
            }

            if (primary == null) {
                continue;
            }

            candidateNode = new TailNode(mutableTailNode, primary, ancestor);

            if (filter.accept(candidateNode, context)) {
                return candidateNode;
            }
        }

        // Try shelf names with a numeric suffix
        int rev;
        String revName;
        // Second pass: for each candidate, tries the names base.0 through base.999, where base is
        // the candidate's own short name even if it is not a shelf; for example, short name
        // feature is tried first as feature.0.
        for (BranchCandidate candidate : candidates) {
            for (rev = 0; rev < maxAttempts; rev++) {
                primary = candidate.getBranch();
                revName = primary.getShortName() + "." + rev;

                primary = shelfService.findRefSpec(revName, RefType.SHELF);
                if (primary == null) {
                    continue;
                }

                candidateNode = new TailNode(mutableTailNode, primary, ancestor);

                if (filter.accept(candidateNode, context)) {
                    return candidateNode;
                }
            }
        }

        // Try shelf names suffixed with a growing prefix of the commit name
        for (BranchCandidate candidate : candidates) {
            String name = mutableTailNode.getNodeName().toString();
            // Third pass: appends a dash and a growing prefix of the commit name, starting at
            // three characters and stopping one short of the full name. For example, a name abcdef
            // gives base-abc, base-abcd and base-abcde.
            for (int i = 3; i < name.length(); i++) {
                revName = candidate.getBranch().getShortName() + "-" +  name.substring(0, i);
                primary = shelfService.findRefSpec(revName, RefType.SHELF);

                if (primary == null) {
                    continue;
                }

                candidateNode = new TailNode(mutableTailNode, primary, ancestor);

                if (filter.accept(candidateNode, context)) {
                    return candidateNode;
                }
            }
        }

        return null;
    }

    private RefEntry createTmpShelf() throws RepoException {
        String refName = "tmp";

        RefEntry spec = shelfService.findRefSpec(refName, RefType.SHELF);
        if (spec == null) {
            throw new RepoException("Failed to create a shelf for name '" + refName + "': invalid refspec specified");
        }

        return spec;
    }

    /**
     * Breadth-first walk up the related CommitPaths. At each level it gathers ratings per ref into
     * one CountAccumulator each, and returns the first non-empty level sorted best first. A path
     * with more than one node contributes its first node to the next level; a single-node path
     * ends there. The result is empty when the start node has no related paths or no level carries
     * candidates.
     */
    private List collectAncestors(DiffNode node)  {
        if (node.getRelated().isEmpty()) {
            return Collections.emptyList();
        }

        Set<DiffNode> current = new HashSet<DiffNode>();
        current.add(node);

        while (!current.isEmpty()) {
            Set<DiffNode> next = new HashSet<DiffNode>();
            Map<RefEntry, CountAccumulator> all = new HashMap<RefEntry, CountAccumulator>();

            for (DiffNode diffNode : current) {
                for (CommitPath commitPath : (Set<CommitPath>) diffNode.getRelated()) {
                    for (BranchCandidate candidate : (List<BranchCandidate>) commitPath.getBranchCandidates()) {
                        RefEntry branch = candidate.getBranch();
                        CountAccumulator accumulator = all.get(branch);

                        if (accumulator == null) {
                            accumulator = new CountAccumulator();
                            all.put(branch, accumulator);
                        }

                        accumulator.setValue(candidate.getRating());
                    }

                    if (commitPath.getNodes().size() > 1) {
                        next.add(commitPath.getFirstNode());
                    }
                }
            }

            if (!all.isEmpty()) {
                List<BranchCandidate> result = new ArrayList<BranchCandidate>();
                for (Map.Entry<RefEntry, CountAccumulator> entry : all.entrySet()) {
                    result.add(BranchCandidate.create(entry.getKey(), entry.getValue().getValue()));
                }

                // Reverse natural order of BranchCandidate puts the highest-ranked candidate
                // first.
                Collections.sort(result, Collections.reverseOrder());
                return result;
            }

            current = next;
        }

        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private List collectNaturalBranches(MutableTailNode mutableTailNode) {
        if (mutableTailNode.countChildNodes() == 0) {
            return Collections.emptyList();
        }

        List<BranchCandidate> result = new ArrayList<BranchCandidate>();

        for (DiffNode node : (List<DiffNode>) mutableTailNode.getChildNodes()) {
            PushedRef commitInfo = node.getCommitInfo();
            if (commitInfo == null) {
                continue;
            }

            RefEntry refEntry = shelfService.getRefByName(commitInfo.getTree().getPath());
            if (refEntry == null) {
                continue;
            }

            result.add(BranchCandidate.create(refEntry, Rating.REF_RATING));
        }

        return result;
    }

}
