/*
 * Holds the two arguments of a pre-commit hook call, a file path and a ref name; construction
 * fails unless exactly two are given. The command name always comes from
 * PreCommitCommand.HOOK_SPEC, whatever name the descriptor carries.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitHookCommand implements CommandDescriptor {

    private final File file;
    private final String refName;

    public PreCommitHookCommand(ProcessDescriptor descriptor) throws TranslatorException {
        List args = descriptor.getArgs();
        if (args.size() != 2) {
            throw TranslatorException.createFormatted("Invalid arguments for pre-commit hook %s.", args);
        }
        // The first argument is taken as a file path; the second is kept as the raw ref name.
        this.file = new File((String) args.get(0));
        this.refName = (String) args.get(1);
    }

    public String getName() {
        return PreCommitCommand.HOOK_SPEC.getName();
    }

    final File getFile() {
        return file;
    }

    final String getRefName() {
        return refName;
    }

}
