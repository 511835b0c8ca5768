/*
 * Describes a submodule record with readable and settable URL, commit, active flag, node state and
 * properties, plus a missing flag and a copy method, along with shared constants for an empty
 * property map, a default record and a path-based comparator.
 */
package app.repo.ops;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface SubmoduleRecord {
    Map NO_PROPERTIES = Collections.emptyMap();
    SubmoduleRecord DEFAULT = new DefaultRecord();
    /**
     * Comparator instance for ordering records; its logic is in PathComparator.
     */
    Comparator ORDER = new PathComparator();

    String getUrl();

    ObjectRef getCommit();

    boolean isActive();

    NodeKind getState();

    boolean isMissing();

    Map getProperties();

    void setUrl(String url);

    void setActive(boolean active);

    void setState(NodeKind type);

    void setCommit(ObjectRef commit);

    void setProperty(String key, SVNPropertyValue property);

    public SubmoduleRecord copy();
}
