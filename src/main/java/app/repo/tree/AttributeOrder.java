package app.repo.tree;

import app.repo.ops.SubmoduleRecord;

import java.util.Comparator;

/**
 * Orders node records by name
 */
class AttributeOrder implements Comparator {

    /**
     * Orders node for rules
     */
    public int compareNodes(SubmoduleRecord info, SubmoduleRecord info2) {
        // Identity gives 0, and a null or available record sorts first. A file and a non-file with
        // the same url compare equal; everything else is ordered by url.
        if (info == info2) {
            return 0;
        }
        // verify null
        if (info == null || info.isMissing()) {
            return (info2 == null || info2.isMissing()) ? 0 : -1;
        }
        if (info2 == null || info2.isMissing()) {
            return 1;
        }

        // same name with different kinds counts as equal
        if (info.getState().isFile() != info2.getState().isFile() &&
            info.getUrl().equals(info2.getUrl())) {
            return 0;
        }

        return info.getUrl().compareTo(info2.getUrl());
    }

    /**
     * Compares instances
     */
    public int compare(Object obj, Object obj2) {
        SubmoduleRecord r1 = (SubmoduleRecord) obj;
        SubmoduleRecord r2 = (SubmoduleRecord) obj2;
        return this.compareNodes(r1, r2);
    }

}
