package app.repo.sync.git.core;

import app.errors.ConfigException;
import app.soldevel.BranchEntry;
import app.soldevel.CommitInfo;

/**
 * Checks, before a fetch, that the remote it reads from is configured with a layout to map.
 */
public class CommitValidator {

    public static void validate(CommitInfo commit) throws ConfigException {
        BranchEntry remote = commit.getRemoteConfig();
        // A missing remote, a remote without a branch config and one with no refs mapped all give
        // the same error.
        if (remote == null || remote.getBranchConfig() == null || remote.getBranchConfig().getAllRefs().isEmpty()) {
            throw new ConfigException("No branch mapping is configured for svn-remote \"" + commit.getRemoteName() + "\"");
        }
    }
}
