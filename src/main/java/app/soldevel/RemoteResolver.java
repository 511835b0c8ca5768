/*
 * A contract for picking one BranchEntry from a collection and deriving its SvnUrl and Branch,
 * plus a minimal revision.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.repo.ops.Branch;
import app.repo.ops.SvnUrl;

import java.util.Collection;

public interface RemoteResolver {
    BranchEntry selectRemote(Collection infos) throws ConfigException;

    SvnUrl describeRemote(BranchEntry info);

    Branch branchOf(BranchEntry info) throws ConfigException;

    long getMinimalRevision();
}
