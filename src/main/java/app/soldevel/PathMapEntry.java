/*
 * Maps changed paths to their NodeInfo and also tracks every copy-from path. tryMerge uses both to
 * fold in a LogEntry only when none of its paths or copy sources overlap the paths or copy sources
 * already held. A successful merge adds each incoming node and raises maxRevision to the entry's
 * revision; clear empties both collections and sets maxRevision back to -1.
 */
package app.soldevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects non-overlapping path changes together with their copy sources and the highest revision merged in.
 */
public class PathMapEntry {

    private final Map entries = new HashMap();
    private final Set sourcePaths;
    /**
     * -1 means no log entry has been merged yet; addRange on its own never changes it.
     */
    private long maxRevision = -1;

    public PathMapEntry() {
        this.sourcePaths = new HashSet();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Object o : entries.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            final NodeInfo node = (NodeInfo) entry.getValue();
            builder.append(node.getAction());
            builder.append(' ');
            builder.append(node.getPath());
            if (node.hasCopyFrom()) {
                builder.append(" (from ").append(node.getCopyFrom()).append(':').append(node.getCopyRev()).append(')');
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    public long getMaxRevision() {
        return maxRevision;
    }

    public Set getPaths() {
        // This is the map's live key set view, not a copy.
        return entries.keySet();
    }

    public boolean isEmpty() {
        return entries.size() == 0;
    }

    public void clear() {
        entries.clear();
        sourcePaths.clear();
        maxRevision = -1;
    }

    public NodeInfo getRange(String path) {
        return (NodeInfo) entries.get(path);
    }

    /**
     * Either every path of right is merged or none is; when this returns false, this entry is
     * unchanged.
     */
    public boolean tryMerge(LogEntry right) {
        if (!conflictsWith(right)) {
            this.mergeAll(right);
            return true;
        }
        return false;
    }

    public void addRange(NodeInfo nodeInfo) {
        // A second node for the same path replaces the first, but the old node's copy source stays
        // in sourcePaths.
        entries.put(nodeInfo.getPath(), nodeInfo);
        if (nodeInfo.hasCopyFromPath()) {
            this.sourcePaths.add(nodeInfo.getRawCopyFromPath());
        }
    }

    /**
     * Each incoming path, and its copy source if it has one, is tested with PathUtils.overlaps
     * against both the held paths and the held copy sources, which makes up to four checks per
     * path; the first overlap ends the search.
     */
    private boolean conflictsWith(LogEntry logEntry) {
        PathMapEntry otherEntry = logEntry.getContext();
        final Set paths = this.entries.keySet();
        for (Object aData2 : otherEntry.getPaths()) {
            String path = (String) aData2;
            final NodeInfo node = otherEntry.getRange(path);
            for (Object aRanges : paths) {
                if (PathUtils.overlaps(path, (String) aRanges)) {
                    return true;
                }
            }
            for (Object aRanges : sourcePaths) {
                if (PathUtils.overlaps(path, (String) aRanges)) {
                    return true;
                }
            }

            final String sourcePath = node.getRawCopyFromPath();
            if (sourcePath == null) {
                continue;
            }
            for (Object aRanges1 : paths) {
                if (PathUtils.overlaps(sourcePath, (String) aRanges1)) {
                    return true;
                }
            }
            for (Object aRanges : sourcePaths) {
                if (PathUtils.overlaps(sourcePath, (String) aRanges)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void mergeAll(LogEntry svnItemHistory) {
        PathMapEntry otherEntry = svnItemHistory.getContext();
        for (Object aData2 : otherEntry.getPaths()) {
            String path = (String) aData2;
            addRange(otherEntry.getRange(path));
        }
        // maxRevision keeps the larger of its old value and this entry's revision, so merge order
        // does not change the result.
        this.updateMaxRevision(svnItemHistory.getRevision());
    }

    private void updateMaxRevision(long revision) {
        if (revision > maxRevision) {
            maxRevision = revision;
        }
    }
}
