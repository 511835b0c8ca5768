/*
 * Computes a target's property map from a record's properties; DEFAULT returns them unchanged.
 */
package app.svn.autoprops;

import app.soldevel.RepoContext;
import app.repo.ops.SubmoduleRecord;

import java.util.Map;

public interface PropertyComputer
{
    Map collectProperties(RepoContext file, String target, SubmoduleRecord baton);

    PropertyComputer DEFAULT = new PassThroughPropertyProvider();
}
