/*
 * Records Subversion property edits per path and, on checkout, turns the differences into
 * attribute rules on the inherited AttributeMapper. onProperty builds the pending map, and
 * onCheckout drains the entries for the checked-out path. The keys it takes are chosen by handles
 * together with the filter handlers. readIgnoreSet walks the operations only while the handler is
 * enabled.
 */
package app.git.attributes;

import app.attributes.PathCollector;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.repo.tree.EditContext;
import app.repo.tree.EmptyCommitFactory;
import app.svn.autoprops.ChangeListener;
import app.svn.autoprops.EntryFilter;

import app.errors.RepoException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Holds property edits per path in pending and turns them into attribute rules only when
 * onCheckout runs for that path.
 */
public class ConflictHandler extends AttributeMapper implements EntryFilter {
    private final Map pending;
    private final List filters;
    private boolean enabled;



    public ConflictHandler(RepoContext ctx, EmptyCommitFactory emptyCommits, List filters) throws RepoException {
        super(ctx, emptyCommits);
        // The list is copied, so later changes to the caller's list do not change which keys
        // handles rejects.
        this.filters = new ArrayList(filters);
        this.pending = new HashMap();
        this.enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    @Override
    public boolean isRecursive() {
        return true;
    }

    /**
     * Accepts a property unless it is svn:mergeinfo, an svn:wc: or svn:entry:
     * property, or handled by one of the filters.
     */
    @Override
    public boolean handles(String key) {
        // Example: "svn:mergeinfo" and "svn:wc:x" are rejected here, and so is any key that a
        // filter handler claims; any other key is accepted.
        if (key.equals("svn:mergeinfo") ||
            key.startsWith("svn:wc:") ||
            key.startsWith("svn:entry:")) {
            return false;
        }
        for (Iterator fi = filters.iterator(); fi.hasNext(); ) {
            PropertyHandler filter = (PropertyHandler) fi.next();
            if (filter.handles(key)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected Set readIgnoreSet(String path) throws RepoException {
        // When disabled, no walk is made and an empty set is returned.
        if (enabled) {
            PathCollector selector = new PathCollector(path, false);
            operations.walk(selector);
            return selector.getMatched();
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    protected void writeIgnoreFile(EditContext context, String path) {
    }

    @Override
    public void onCheckout(EditContext context, String path) throws RepoException {
        // The loop runs over a copy of the key set because the body removes entries from pending;
        // removing during iteration of the live key set would throw
        // ConcurrentModificationException.
        for (Iterator kis = new HashSet(pending.keySet()).iterator(); kis.hasNext();) {
            String key = (String) kis.next();
            if (key.equals(path) || PathUtils.isPathPrefix(key, path, true)) {
                Map changed = (Map) pending.remove(key);
                // The copy is drained name by name below, so what remains afterwards are the
                // properties that exist now but are absent from the pending map.
                Map properties = new HashMap(getProperties(context, key));
                for (Iterator pi = changed.keySet().iterator(); pi.hasNext();) {
                    String name = (String) pi.next();
                    SVNPropertyValue updated = (SVNPropertyValue) changed.get(name);
                    SVNPropertyValue orig = (SVNPropertyValue) properties.remove(name);
                    // Example: current {a=1, b=2} and pending {a=1, c=3}, where b was removed
                    // through onProperty with a null value. a is equal, so it gets no rule; c is
                    // new, so it gets a property rule; b is left over for the key-set rule below.
                    if (orig == null || !orig.equals(updated)) {
                        addResolvedRule(key, addPropertyRule(key, name, updated));
                    }
                }
                // The filter holds the leftover map itself, not a copy, so it matches the names
                // that were dropped from the pending state.
                PropertyMatcher removable = new KeySetFilter(this, properties);
                addPathRule(key, removable, false);
                pending.remove(key);
            }
        }
    }

    @Override
    public Map getProperties(EditContext context, String path) throws RepoException {
        // The returned map is the one the registered sink writes into, so it holds only keys that
        // handles accepts.
        Map props = new HashMap();
        PropertySink collector = new PropertyCollectorSink(this, props);
        addSinkRule(path, collector);
        return props;
    }

    @Override
    public void onProperty(EditContext context, String path, String name, SVNPropertyValue value) throws RepoException {
        // The first edit of a path seeds pending with its current properties, so onCheckout can
        // compare against them later.
        Map properties = (Map) pending.get(path);
        if (properties == null) {
            properties = getProperties(context, path);
            pending.put(path, properties);
        }
        // A null value stands for deletion, so the name leaves the pending map; onCheckout then
        // treats it as a leftover rather than as a change.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @Override
    public void onRemove(EditContext context, String path) throws RepoException {
        PropertyMatcher filter = new InheritedFilter(this);
        // The path rule covers every key that handles accepts, and it passes true where onCheckout
        // passes false.
        addPathRule(path, filter, true);
    }

    @Override
    public void onUpdate(EditContext context, String path) throws RepoException {
        PropertyMatcher filter = new RecursiveFilter(this);
        addPathRule(path, filter, true);
    }

    @Override
    public void onPrepare(EditContext context, String path) {
    }

    @Override
    public InputStream filterContent(EditContext context, String path, InputStream input) {
        return input;
    }

    public List filterEntries(final ChangeListener listener) {
        // A fresh empty list is returned on each call, and the listener is not used.
        return new ArrayList();
    }
}
