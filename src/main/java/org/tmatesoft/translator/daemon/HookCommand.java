/*
 * Describes a hook call taken from a process descriptor. The descriptor's name becomes the hook
 * name, and its two arguments become an input file and an output file. The list of changed refs is
 * parsed from the descriptor's description on first request and then cached.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.hook.RejectedRef;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.TranslatorException;

public class HookCommand implements CommandDescriptor {

    private final String hookName;
    private final File inputFile;
    private final File outputFile;

    private final ProcessDescriptor descriptor;

    private List changedFiles;

    public HookCommand(ProcessDescriptor descriptor) throws TranslatorException {
        this.descriptor = descriptor;

        hookName = descriptor.getName();
        List args = descriptor.getArgs();

        // Exactly two arguments are required; any other count stops construction with a
        // TranslatorException.
        if (args.size() != 2) {
            throw TranslatorException.createFormatted("Invalid arguments for pre-commit hook %s.", args);
        }

        inputFile = new File((String) args.get(0));
        outputFile = new File((String) args.get(1));
    }

    public String getName() {
        return hookName;
    }

    protected File getInputFile() {
        return inputFile;
    }

    protected File getOutputFile() {
        return outputFile;
    }

    public List getChangedFiles() {
        // RejectedRef.parseAll runs on the first call only; later calls return the same cached
        // list.
        if (changedFiles == null) {
            changedFiles = RejectedRef.parseAll(getArguments().getDescription());
        }
        return changedFiles;
    }

    public ProcessDescriptor getArguments() {
        return descriptor;
    }

}
