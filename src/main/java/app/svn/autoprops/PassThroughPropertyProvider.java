/*
 * Returns whatever the record's getProperties gives, adding nothing and ignoring the other two
 * arguments.
 */
package app.svn.autoprops;

import app.soldevel.RepoContext;
import app.repo.ops.SubmoduleRecord;

import java.util.Map;

class PassThroughPropertyProvider implements PropertyComputer
{
    public Map collectProperties(RepoContext file, String target, SubmoduleRecord baton)
    {
        return baton.getProperties();
    }
}
