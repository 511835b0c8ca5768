/*
 * Accumulates per-path SVN merge revision ranges under a common path prefix and turns them into a
 * MergeInfo. Calls to addRevision and addRevisionRange can be chained. build then reverses each
 * path's range list, coalesces it through MergeInfoCalculator.coalesceRanges and wraps the map,
 * and returns null when nothing was added.
 */
package app.soldevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNMergeRangeList;

public class MergeInfoBuilder {

    private final String pathPrefix;
    private Map rangesByPath;

    public MergeInfoBuilder(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        rangesByPath = new HashMap();
    }

    public MergeInfoBuilder addRevision(String mergePath, long revNum) {
        return addRevisionRange(mergePath, revNum, revNum);
    }

    public MergeInfoBuilder addRevisionRange(String mergePath, long revStart, long revEnd) {
        // Keys are absolute paths, so prefix trunk with path x gives /trunk/x. SVN merge ranges
        // exclude their start, so revision 5 is stored as the range 4 to 5.
        mergePath = "/" + PathUtils.joinPath(pathPrefix, mergePath);
        SVNMergeRangeList existingRanges = (SVNMergeRangeList)rangesByPath.get(mergePath);

        if (existingRanges == null)
            rangesByPath.put(mergePath, new SVNMergeRangeList(revStart - 1, revEnd, true));
        else
            existingRanges.pushRange(revStart - 1, revEnd, true);

        return this;
    }

    public MergeInfo build() {
        if (rangesByPath.size() == 0)
            return null;

        rangesByPath = reverseRanges(rangesByPath);
        rangesByPath = compactRanges(rangesByPath);

        return new MergeInfo(rangesByPath);
    }

    private static Map reverseRanges(Map pathRanges) {
        for (Map.Entry pathAndRanges: (Set<Map.Entry>)pathRanges.entrySet()) {
            List ranges = ((SVNMergeRangeList)pathAndRanges.getValue()).getRangesAsList();
            Collections.reverse(ranges);
            pathAndRanges.setValue(SVNMergeRangeList.fromCollection(ranges));
        }

        return pathRanges;
    }

    private Map compactRanges(Map pathRanges) {
        for (Map.Entry pathAndRanges: (Set<Map.Entry>)pathRanges.entrySet()) {
            pathAndRanges.setValue(MergeInfoCalculator.coalesceRanges((SVNMergeRangeList)pathAndRanges.getValue(), null));
        }

        return pathRanges;
    }

}
