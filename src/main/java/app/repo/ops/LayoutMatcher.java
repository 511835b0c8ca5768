package app.repo.ops;

import app.soldevel.Layout;
import app.soldevel.LogEntry;

import java.util.Iterator;

/**
 * Tells whether a log entry changes anything that the layout maps.
 */
class LayoutMatcher {

    /**
     * True on the first changed path for which the layout finds a spec. An entry with no changed
     * paths never matches.
     */
    static boolean matches(LogEntry entry, Layout layout) {
        for (Iterator it = entry.getContext().getPaths().iterator(); it.hasNext(); ) {
            if (layout.findSpecForBranchPath((String) it.next()) != null) {
                return true;
            }
        }
        return false;
    }
}
