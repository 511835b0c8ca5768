/*
 * Builds git config with a single argument formed by joining key and value with a dot.
 */
package git.command;

import java.io.File;

public class Config extends StatusCommand {
    private String key;
    private String value;

    public Config(GitRunner runner, File directory) {
        super(runner, directory, "config");
    }

    public Config setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public Config setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        Arguments result = super.addArgs(args);
        // Example: key core and value autocrlf give core.autocrlf. A null part becomes the text
        // null rather than being dropped, because the joined string is never null.
        result.add((new StringBuilder()).append(getKey()).append(".").append(getValue()).toString());
        return result;
    }
}
