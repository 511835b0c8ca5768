/*
 * Builds git mv from a source path to a destination path, both passed as given.
 */
package git.command;

import java.io.File;

public class Move extends StatusCommand {
    public Move(GitRunner runner, File directory) {
        super(runner, directory, "mv");
    }

    public Move setSource(String source) {
        this.source = source;
        return this;
    }

    public String getSource() {
        return source;
    }

    public Move setDestination(String destination) {
        this.destination = destination;
        return this;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        Arguments result = super.addArgs(args);
        // Source must come before destination. A null one is skipped, which leaves git mv with a
        // single path argument.
        result.add(getSource());
        result.add(getDestination());
        return result;
    }

    private String source;
    private String destination;
}
