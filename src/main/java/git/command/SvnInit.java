/*
 * Builds git svn init for a repository URL and the command's directory, adding --stdlayout when
 * set.
 */
package git.command;

import app.repo.ops.SvnUrl;

import java.io.File;

public class SvnInit extends SvnCommand {
    private SvnUrl repoUrl;
    private boolean standardLayout;

    public SvnInit(GitRunner runner, File directory, SvnUrl repoUrl) {
        super(runner, directory, "init");
        this.repoUrl = repoUrl;
    }

    public SvnInit setStandardLayout(boolean standardLayout) {
        this.standardLayout = standardLayout;
        return this;
    }

    @Override
    protected Arguments addSvnArgs(Arguments args) {
        args.add(repoUrl.toString());
        // The URL comes before the directory, as in SvnClone, and the directory is passed through
        // toString without being made absolute.
        args.add(getDirectory().toString());
        if (standardLayout)
            args.add("--stdlayout");
        return args;
    }
}
