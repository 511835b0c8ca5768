/*
 * Creates git svn commands bound to one runner. Each method returns a new, unexecuted command for
 * the given directory, which the caller configures and then executes. The plain SvnCommand results
 * only append their subcommand after svn; for example, gc builds git svn gc.
 */
package git.command;

import app.repo.ops.SvnUrl;

import java.io.File;

public class CommandFactory {
    private GitRunner runner;

    public CommandFactory(GitRunner runner) {
        this.runner = runner;
    }

    public GitRunner getRunner() {
        return runner;
    }

    public SvnInit svnInit(File directory, SvnUrl repoUrl) {
        return new SvnInit(getRunner(), directory, repoUrl);
    }

    public SvnFetch svnFetch(File directory) {
        return new SvnFetch(getRunner(), directory);
    }

    public SvnClone svnClone(File directory, SvnUrl repoUrl) {
        return new SvnClone(getRunner(), directory, repoUrl);
    }

    public SvnCommand svnDcommit(File directory) {
        return new SvnCommand(getRunner(), directory, "dcommit");
    }

    public SvnCommand gc(File directory) {
        return new SvnCommand(getRunner(), directory, "gc");
    }

    public SvnFindRev findRev(File directory, String revision) {
        return new SvnFindRev(getRunner(), directory, revision);
    }

    /**
     * Returned as BaseCommand, so callers see only execute and the result getters.
     */
    public BaseCommand createIgnore(File directory) {
        return new SvnCommand(getRunner(), directory, "create-ignore");
    }
}
