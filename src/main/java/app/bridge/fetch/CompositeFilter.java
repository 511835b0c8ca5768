package app.bridge.fetch;

import app.repo.ops.Branch;

import java.util.ArrayList;
import java.util.List;

/**
 * CompositeFilter - a composite filter that holds a list of filters
 * and returns true if any filter in the list accepts the specified
 * branch/path.
 * <p>
 * Filters are evaluated in insertion order and the first filter that
 * accepts a branch causes the method to return {@code true}.</p>
 *
 * @see TraversalFilter
 */
public class CompositeFilter extends TraversalFilter {
    /** List of filters. Not null. */
    private final List filters;

    public CompositeFilter() {
        // Holds only TraversalFilter instances, since addFilter is the only way in; accepts relies
        // on that in its cast.
        filters = new ArrayList();
    }

    @Override
    public boolean accepts(Branch branch, String path, boolean isFile) {
        // Stops at the first accepting filter, so later filters are not consulted. An empty list
        // accepts nothing.
        for (TraversalFilter f : (List<TraversalFilter>) filters ) {
            if (f.accepts(branch, path, isFile)) {
               return true;
            }
        }
        return false;
    }

    /**
     * Adds the specified filter to the end of the filter list.
     *
     * @param f the {@link TraversalFilter} to add
     * @return {@code true} if the filter was added successfully
     */
    public boolean addFilter(TraversalFilter f) {
        return filters.add(f);
    }

    /** Removes all filters from this composite. */
    public void clearFilters() {
        filters.clear();
    }

    /** Returns the number of filters currently registered. */
    public int filterCount() {
        return filters.size();
    }
}
