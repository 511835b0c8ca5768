/*
 * Concrete command that runs a fixed git subcommand with no further words. Other command classes
 * extend it and override addArgs to append their own words.
 */
package git.command;

import java.io.File;

public class StatusCommand extends BaseCommand {
    private String subcommand;

    @Override
    protected String getSubcommand() {
        return subcommand;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        return args;
    }

    public StatusCommand(GitRunner runner, File directory, String command) {
        super(runner, directory);
        subcommand = command;
    }
}
