package app.bridge.fetch;

import app.repo.ops.Branch;

/**
 * A filter matching paths during repository traversal.
 * <p>
 * Each filter keeps an activity level; it is active while the level is above 0.
 */
public abstract class TraversalFilter {

    public abstract boolean accepts(Branch branch, String path, boolean incomplete);

    public final static TraversalFilter contentFilter = new AdminDirFilter();
    public final static TraversalFilter propertyFilter = new GitDirFilter();
    public final static TraversalFilter addFilter = new GitAttributesFilter();
    public final static TraversalFilter deleteFilter = new NoneFilter();
    public final static TraversalFilter copyFilter = new GitignoreFilter();
    public final static TraversalFilter replaceFilter = new GitSvnModulesFilter();
    public final static TraversalFilter existenceFilter = new GitModulesFilter2();
    public final static TraversalFilter kindFilter = new GitSvnAttributesFilter();

    /**
     * Creates the default composite filter.
     */
    public static TraversalFilter defaultFilter() {
        // Filters are added in this order: property, content, existence.
        CompositeFilter composite = new CompositeFilter();
        composite.addFilter(propertyFilter);
        composite.addFilter(contentFilter);
        composite.addFilter(existenceFilter);
        return composite;
    }

    /**
     * How many times this filter has been entered and not yet exited.
     */
    private int depth;

    /**
     * Each new filter starts inactive, with depth 0.
     */
    protected TraversalFilter() {
        this.depth = 0;
    }

    /**
     * Calls to enter and exit must be paired; each exit undoes one enter.
     */
    public void enter() {
        this.depth++;
    }

    public void exit() {
        this.depth--;
    }

    /**
     * The filter is active after more enters than exits. Unbalanced exits push depth below 0, and
     * the filter stays inactive until enough enters catch up.
     */
    public boolean isActive() {
        return depth > 0;
    }
}
