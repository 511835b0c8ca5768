/*
 * Groups repository paths into standard layouts by their last segment. classify recognises trunk,
 * branches, shelves and tags regardless of case. A trunk creates a TranslationRoot at its parent,
 * while the other three attach to the root with the same parent or wait in a map keyed by that
 * parent until a trunk arrives there. getLayouts returns the live list kept so far.
 */
package org.tmatesoft.translator.sync;

import app.soldevel.PathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class PathClassifier implements DirectoryListener {

    private final List<TranslationRoot> layouts = new ArrayList<TranslationRoot>();
    private final Map<String, String> branchPaths = new HashMap<String, String>();
    private final Map<String, String> shelfPaths = new HashMap<String, String>();
    private final Map<String, String> tagPaths = new HashMap<String, String>();

    public void classify(String path) {
        // The leaf is kept as given, so a root may record "Trunk" rather than "trunk".
        String leaf = PathUtils.baseName(path);
        String parent = PathUtils.parentPath(path);
        
        if (isTrunk(leaf)) {
            addLayout(new TranslationRoot(parent).setTrunk(leaf));
        } else if (isBranches(leaf)) {
            addBranchPath(parent, leaf);
        } else if (isShelves(leaf)) {
            addShelfPath(parent, leaf);
        } else if (isTags(leaf)) {
            addTagPath(parent, leaf);
        }
    }

    public void finish() {
    }

    public List<TranslationRoot> getLayouts() {
        return layouts;
    }

    private void addBranchPath(String parent, String branchesPath) {
        TranslationRoot layout = findLayout(parent);
        if (layout != null) {
            layout.setBranches(branchesPath);
        } else {
            // Only one pending path per parent is kept; a second branches folder under the same
            // parent replaces the first.
            branchPaths.put(parent, branchesPath);
        }
    }

    private void addShelfPath(String parent, String shelfPath) {
        TranslationRoot layout = findLayout(parent);
        if (layout != null) {
            layout.setShelves(shelfPath);
        } else {
            shelfPaths.put(parent, shelfPath);
        }
    }

    private void addTagPath(String parent, String tagsPath) {
        TranslationRoot layout = findLayout(parent);
        if (layout != null) {
            layout.setTags(tagsPath);
        } else {
            tagPaths.put(parent, tagsPath);
        }
    }

    private TranslationRoot findLayout(String parent) {
        for (TranslationRoot layout : layouts) {
            // Roots match by exact string equality, with no path normalization here.
            if (layout.getRoot().equals(parent)) {
                return layout;
            }
        }
        return null;
    }

    private void addLayout(TranslationRoot layout) {
        // The first isPathPrefix check, with false, drops the new layout; the second, with true,
        // removes each kept layout it matches, and the scan goes on.
        for (Iterator<TranslationRoot> iterator = layouts.iterator(); iterator.hasNext();) {
            TranslationRoot existingLayout = iterator.next();
            if (PathUtils.isPathPrefix(layout.getRoot(), existingLayout.getRoot(), false)) {
                // skip new
                return;
            }

            if (PathUtils.isPathPrefix(existingLayout.getRoot(), layout.getRoot(), true)) {
                // remove old
                iterator.remove();
            }
        }

        // Pending paths seen before the trunk are attached here; a parent with none passes null to
        // the setter.
        layout.setBranches(branchPaths.get(layout.getRoot()));
        layout.setShelves(shelfPaths.get(layout.getRoot()));
        layout.setTags(tagPaths.get(layout.getRoot()));
        layouts.add(layout);
    }

    private boolean isTrunk(String leaf) {
        // The comparison ignores case, so TRUNK and Trunk also count.
        return "trunk".equalsIgnoreCase(leaf);
    }

    private boolean isBranches(String leaf) {
        return "branches".equalsIgnoreCase(leaf);
    }

    private boolean isShelves(String leaf) {
        return "shelves".equalsIgnoreCase(leaf);
    }

    private boolean isTags(String leaf) {
        return "tags".equalsIgnoreCase(leaf);
    }
}
