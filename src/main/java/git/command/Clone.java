/*
 * Builds git clone with the source followed by the command's directory as the clone destination.
 */
package git.command;

import java.io.File;

public class Clone extends StatusCommand {
    private String source;

    public Clone(GitRunner runner, File directory) {
        super(runner, directory, "clone");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        args.add(getSource());
        // An absolute path is passed, so git does not resolve the destination against the working
        // directory the runner uses.
        args.add(getDirectory().getAbsolutePath());
        return args;
    }

    public Clone setSource(String source) {
        this.source = source;
        return this;
    }

    private String getSource() {
        return source;
    }
}
