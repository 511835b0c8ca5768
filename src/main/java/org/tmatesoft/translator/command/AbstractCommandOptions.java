/*
 * Adds the clone and rebuild options to the inherited import option parsing, and rejects them when
 * given together. findOption checks CLONE and REBUILD first and then falls back to the inherited
 * lookup. getCloneTarget turns the clone value into an absolute File. finishParsing runs the
 * inherited checks before its own conflict check.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Arrays;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class AbstractCommandOptions extends ImportCommand {

    public static final Option CLONE = Option.create("clone", null, true, false);
    public static final Option REBUILD = Option.create("rebuild", null, false);

    public AbstractCommandOptions(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected Option findOption(String name, boolean shortName) {
        // Option lookup here covers CLONE and REBUILD, then the inherited options.
        Option option = findOptionIn(name, shortName, Arrays.asList(CLONE, REBUILD));
        // The fallback is chosen by comparing against Option.NONE, not null, so a not-found result
        // must come back as that value.
        return option != Option.NONE ? option : super.findOption(name, shortName);
    }

    public File getCloneTarget() {
        String value = getValue(CLONE);
        // Without a --clone value the result is null, not a File.
        if (value == null) {
            return null;
        }
        // A relative value resolves against the JVM working directory; for example, "repo" becomes
        // <cwd>/repo.
        return new File(value).getAbsoluteFile();
    }

    public boolean isRebuild() {
        return hasOption(REBUILD);
    }

    private boolean isClone() {
        return hasOption(CLONE);
    }

    @Override
    protected void finishParsing() throws CommandException {
        // The inherited checks run first, so their errors come before the clone/rebuild conflict.
        super.finishParsing();
        if (isRebuild() && isClone()) {
            throw CommandException.createFormatted("Options --%s and --%s cannot be specified simultaneously",
                AbstractCommandOptions.CLONE.getLongName(),
                AbstractCommandOptions.REBUILD.getLongName());
        }
    }
}
