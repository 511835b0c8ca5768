/*
 * Base for git svn commands. The git subcommand is svn, and buildArgs appends the svn subcommand
 * and then the addSvnArgs words after the regular arguments.
 */
package git.command;

import java.io.File;

public class SvnCommand extends StatusCommand {
    private String svnCommand;

    public SvnCommand(GitRunner runner, File directory, String svnCommand) {
        super(runner, directory, "svn");
        this.svnCommand = svnCommand;
    }

    @Override
    protected Arguments buildArgs() {
        Arguments args = super.buildArgs();
        // A null svn subcommand yields a plain git svn and skips addSvnArgs.
        if (getSvnCommand() != null) {
            args.add(getSvnCommand());
            args = addSvnArgs(args);
        }
        return args;
    }

    protected String getSvnCommand() {
        return svnCommand;
    }

    protected Arguments addSvnArgs(Arguments args) {
        return args;
    }
}
