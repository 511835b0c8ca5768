/*
 * Builds git svn find-rev with the revision string given at construction as its one extra word; a
 * null revision is dropped.
 */
package git.command;

import java.io.File;

public class SvnFindRev extends SvnCommand {
    public SvnFindRev(GitRunner runner, File directory, String revision) {
        super(runner, directory, "find-rev");
        this.revision = revision;
    }

    @Override
    protected Arguments addSvnArgs(Arguments args) {
        args.add(revision);
        return args;
    }

    private final String revision;
}
