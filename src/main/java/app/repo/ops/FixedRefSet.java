/*
 * Handler cache stub: both edit hooks do nothing, loadProperties returns PropertyMap.EMPTY, and
 * getEmptyPaths returns the set given at construction.
 */
package app.repo.ops;

import java.util.Set;

import app.git.attributes.NullHandlerCache;
import app.git.attributes.PropertyMap;

/**
 * Ref set with a fixed values.
 *
 */
class FixedRefSet extends NullHandlerCache
{
    final Set refSet;
    final CommitOperation owner;

    FixedRefSet(CommitOperation owner, Set set)
    {
        this.owner = owner;
        refSet = set;
    }

    @Override
    public void closeEdit()
    {
    }

    @Override
    public void finishEdit()
    {
    }

    @Override
    public PropertyMap loadProperties(Branch path, long rev)
    {
        return PropertyMap.EMPTY;
    }

    @Override
    public Set getEmptyPaths(Branch path, long rev)
    {
        // Returned as given, for every path and revision.
        return refSet;
    }

}
