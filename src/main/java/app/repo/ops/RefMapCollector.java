/*
 * In begin, records for each wanted path the commit on each present side, and keeps two tallies
 * through owner.incrementCount. seen counts entries under each parent directory, and childMaps
 * counts, per parent, the parent directories of values in parentRefs. end then copies the
 * highest-counted key of the closing directory's child map into bestRefs and bestCounts. Every map
 * except seen is supplied by the owning CommitOperation.
 */
package app.repo.ops;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.soldevel.PathUtils;

/**
 * Walk listener that records the objects of wanted paths on both sides of a
 * change, counts changed paths per parent directory and, for each directory,
 * keeps the parent of mapped paths that was counted most often.
 *
 */
class RefMapCollector implements WalkListener
{
    final Set wantedRefs;
    final Map firstRevisions;
    final Map lastRevisions;
    final HashMap parentRefs;
    final Map childMaps;
    final Map bestRefs;
    final Map bestCounts;
    private final Map seen;
    final CommitOperation owner;

    RefMapCollector(CommitOperation owner, Set wantedRefs, Map firstRevisions,
            Map lastRevisions, HashMap parentRefs, Map childMaps, Map best,
            Map bestCounts)
    {
        this.owner = owner;
        this.wantedRefs = wantedRefs;
        this.firstRevisions = firstRevisions;
        this.lastRevisions = lastRevisions;
        this.parentRefs = parentRefs;
        this.bestRefs = best;
        this.bestCounts = bestCounts;
        this.childMaps = childMaps;

        seen = new HashMap<>();
    }

    public void begin(CommitPair p)
    {
        final String name = p.getName();

        if (wantedRefs.contains(name))
        {
            // Side 0 feeds firstRevisions and side 1 feeds lastRevisions, each only when that
            // side's isMissing is false.
            if (!p.getEntry(0).isMissing())
                firstRevisions.put(name, p.getEntry(0).getCommit());

            if (!p.getEntry(1).isMissing())
                lastRevisions.put(name, p.getEntry(1).getCommit());
        }

        String parentName = PathUtils.parentPath(name);

        // Top-level entries have an empty parent, so they are neither counted nor mapped.
        if (parentName.length() == 0)
            return;

        owner.incrementCount(parentName, seen);

        if (!parentRefs.containsKey(name))
            return;

        Map childMap = (Map) childMaps.get(parentName);

        if (childMap == null)
        {
            childMap = new HashMap<>();
            childMaps.put(parentName, childMap);
        }

        // Example: a/x mapped to b/y counts b under a. A mapped value with no parent adds no
        // count, though the child map for a is still created.
        String topDir = PathUtils.parentPath((String) parentRefs.get(name));

        if (topDir.length() > 0)
            owner.incrementCount(topDir, childMap);
    }

    public void end(CommitPair p)
    {
        String name = p.getName();
        int count = owner.getCount(name, seen);
        Map m = (Map) childMaps.get(name);

        if (m == null)
            return;

        int nbest = 0;
        String best = null;

        for (Iterator it = m.keySet().iterator(); it.hasNext();)
        {
            String branch = (String) it.next();
            count = owner.getCount(branch, m);

            // The strict comparison keeps the first of equal counts in HashMap iteration order.
            // For example, {b:3, c:1} gives best b with 3.
            if (count > nbest)
            {
                nbest = count;
                best = branch;
            }

            if (branch == null)
                continue;

            // Written on each pass; after the loop the entries hold the maximum.
            bestRefs.put(name, best);
            bestCounts.put(name, nbest);
        }

    }
}
