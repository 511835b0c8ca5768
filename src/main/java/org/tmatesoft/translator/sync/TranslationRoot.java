/*
 * Describes a repository root and its trunk, branches, shelves and tags directory names. Names not
 * set default to 'trunk', 'branches', 'shelves' or 'tags', written in the case style of the names
 * that were set. Setters return this so calls can be chained.
 */
package org.tmatesoft.translator.sync;

public class TranslationRoot {
    private final String root;
    private String trunk, branches, shelves, tags;
    private CaseMode style;

    public TranslationRoot(String root) {
        this.root = root;
    }

    public TranslationRoot setTrunk(String trunk) {
        this.trunk = trunk;
        return this;
    }

    public TranslationRoot setBranches(String branches) {
        this.branches = branches;
        return this;
    }

    public TranslationRoot setShelves(String shelves) {
        this.shelves = shelves;
        return this;
    }

    public TranslationRoot setTags(String tags) {
        this.tags = tags;
        return this;
    }

    public String getRoot() {
        return root;
    }

    public String getTrunk() {
        return trunk != null ? trunk : applyStyle("trunk", getStyle());
    }

    public String getBranches() {
        return branches != null ? branches : applyStyle("branches", getStyle());
    }

    public String getShelves() {
        return shelves != null ? shelves : applyStyle("shelves", getStyle());
    }

    public String getTags() {
        return tags != null ? tags : applyStyle("tags", getStyle());
    }

    /**
     * The style is detected on first use and cached, so setters called after any getter has read
     * it no longer change it.
     */
    public CaseMode getStyle() {
        if (style == null) {
            style = detectStyle();
        }
        return style;
    }

    /**
     * Only the first non-null name in the order trunk, branches, shelves, tags is examined, so
     * trunk 'src' gives lower case even when branches is 'BRANCHES'. With no match lower case is
     * used; trunk 'Trunk' gives first-letter upper case, and getTags() then returns 'Tags'.
     */
    private CaseMode detectStyle() {
        if (trunk != null) {
            CaseMode caseMode = matchStyle(trunk, "trunk");
            if (caseMode != null) return caseMode;
        } else if (branches != null) {
            CaseMode caseMode = matchStyle(branches, "branches");
            if (caseMode != null) return caseMode;
        } else if (shelves != null) {
            CaseMode caseMode = matchStyle(shelves, "shelves");
            if (caseMode != null) return caseMode;
        } else if (tags != null) {
            CaseMode caseMode = matchStyle(tags, "tags");
            if (caseMode != null) return caseMode;
        }
        return CaseMode.LOWER_CASE;
    }

    /**
     * Tries each CaseMode in declaration order and returns the first whose rendering of the
     * default equals the name exactly, or null.
     */
    private CaseMode matchStyle(String name, String defName) {
        CaseMode[] values = CaseMode.values();
        for (CaseMode caseMode : values) {
            String inverseName = applyStyle(defName, caseMode);
            if (inverseName.equals(name)) {
                return caseMode;
            }
        }
        return null;
    }

    private String applyStyle(String name, CaseMode caseMode) {
        switch (caseMode) {
            case LOWER_CASE:
                return name.toLowerCase();
            case UPPER_CASE:
                return name.toUpperCase();
            case FIRST_LETTER_UPPER_CASE:
                // Upper-cases the first character and lower-cases the rest, so 'tags' becomes
                // 'Tags'.
                return name.length() == 0 ? "" : String.valueOf(name.charAt(0)).toUpperCase() + name.substring(1).toLowerCase();
            default:
                throw new IllegalArgumentException();
        }
    }

}
