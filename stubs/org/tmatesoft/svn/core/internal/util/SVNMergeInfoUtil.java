/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;

/**
 * Parsing and set operations on svn:mergeinfo values, held as maps from path to range list.
 */
public final class SVNMergeInfoUtil {

    private SVNMergeInfoUtil() {
    }

    /**
     * Parses lines of the form "/path:1-5,7,9-12*" into the given map (a new sorted map when it
     * is null) and returns it.
     */
    public static Map<String, SVNMergeRangeList> parseMergeInfo(StringBuffer mergeInfo, Map<String, SVNMergeRangeList> target)
            throws SVNException {
        Map<String, SVNMergeRangeList> result = target == null ? new TreeMap<String, SVNMergeRangeList>() : target;
        for (String rawLine : mergeInfo.toString().split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.length() == 0) {
                continue;
            }
            int colon = line.lastIndexOf(':');
            if (colon <= 0) {
                throw parseError("Pathname not terminated by ':' in '" + line + "'");
            }
            String path = line.substring(0, colon);
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            String rangesText = line.substring(colon + 1).trim();
            if (rangesText.length() == 0) {
                throw parseError("Mergeinfo for '" + path + "' maps to an empty revision range");
            }
            SVNMergeRangeList ranges = new SVNMergeRangeList(new SVNMergeRange[0]);
            for (String item : rangesText.split(",")) {
                String text = item.trim();
                boolean inheritable = true;
                if (text.endsWith("*")) {
                    inheritable = false;
                    text = text.substring(0, text.length() - 1);
                }
                try {
                    int dash = text.indexOf('-');
                    long start;
                    long end;
                    if (dash < 0) {
                        end = Long.parseLong(text);
                        start = end - 1;
                    } else {
                        start = Long.parseLong(text.substring(0, dash)) - 1;
                        end = Long.parseLong(text.substring(dash + 1));
                    }
                    if (start < 0 || end <= start) {
                        throw parseError("Invalid revision range '" + item + "' in '" + line + "'");
                    }
                    ranges = ranges.merge(new SVNMergeRangeList(start, end, inheritable));
                } catch (NumberFormatException e) {
                    throw parseError("Invalid revision number in '" + line + "'");
                }
            }
            SVNMergeRangeList existing = result.get(path);
            result.put(path, existing == null ? ranges : existing.merge(ranges));
        }
        return result;
    }

    /**
     * Adds the ranges of the second map into the first and returns the first.
     */
    public static Map<String, SVNMergeRangeList> mergeMergeInfos(Map<String, SVNMergeRangeList> target,
                                                                 Map<String, SVNMergeRangeList> source) throws SVNException {
        if (source == null) {
            return target;
        }
        for (Map.Entry<String, SVNMergeRangeList> entry : source.entrySet()) {
            SVNMergeRangeList existing = target.get(entry.getKey());
            target.put(entry.getKey(), existing == null ? entry.getValue() : existing.merge(entry.getValue()));
        }
        return target;
    }

    /**
     * A new map with what is in the whiteboard but not in the eraser; paths left without ranges
     * are dropped.
     */
    public static Map<String, SVNMergeRangeList> removeMergeInfo(Map<String, SVNMergeRangeList> eraser,
                                                                 Map<String, SVNMergeRangeList> whiteboard) {
        Map<String, SVNMergeRangeList> result = new TreeMap<String, SVNMergeRangeList>();
        for (Map.Entry<String, SVNMergeRangeList> entry : whiteboard.entrySet()) {
            SVNMergeRangeList erase = eraser == null ? null : eraser.get(entry.getKey());
            SVNMergeRangeList left = erase == null ? entry.getValue() : entry.getValue().remove(erase);
            if (!left.isEmpty()) {
                result.put(entry.getKey(), left);
            }
        }
        return result;
    }

    private static SVNException parseError(String message) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.MERGE_INFO_PARSE_ERROR, message));
    }
}
