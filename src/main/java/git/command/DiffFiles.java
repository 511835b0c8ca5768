/*
 * Builds git diff-files with optional --quiet and --ignore-submodules flags and no path arguments.
 */
package git.command;

import java.io.File;

public class DiffFiles extends StatusCommand {
    public DiffFiles(GitRunner runner, File directory) {
        super(runner, directory, "diff-files");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        // With --quiet, git prints nothing and reports differences only through the exit code, so
        // execute(true) throws whenever differences exist.
        if (isQuiet())
            args.add("--quiet");
        if (getIgnoreSubmodules())
            args.add("--ignore-submodules");
        return args;
    }

    public DiffFiles setQuiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    public DiffFiles setIgnoreSubmodules(boolean ignoreSubmodules) {
        this.ignoreSubmodules = ignoreSubmodules;
        return this;
    }

    private boolean isQuiet() {
        return quiet;
    }

    private boolean getIgnoreSubmodules() {
        return ignoreSubmodules;
    }

    private boolean quiet;
    private boolean ignoreSubmodules;
}
