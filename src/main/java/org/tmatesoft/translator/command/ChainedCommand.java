package org.tmatesoft.translator.command;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base for commands that either run normally or, when --help is given, show the help of the
 * command registered under the same name.
 */
public abstract class ChainedCommand extends AbstractCommand {

    protected ChainedCommand(CancellableCommandContext context, OptionParser options) {
        super(context, options);
    }

    @Override
    public final void execute() throws TranslatorException {
        if (((OptionParser) getSettings()).isHelp()) {
            showHelp();
        } else {
            doExecute();
        }
    }

    protected abstract void doExecute() throws TranslatorException;

    /**
     * A missing help command is ignored. Failures while showing help are only logged, never thrown.
     */
    private void showHelp() {
        CommandOptions help = ((CancellableCommandContext) getEnvironment())
                .getCommandOptions(((OptionParser) getSettings()).getName());
        if (help != null) {
            try {
                help.execute();
            } catch (Throwable e) {
                ErrorLog.getInstance().logException(e);
            }
        }
    }


    /**
     * A run that only showed help has nothing to report on.
     */
    public boolean isUndoable() {
        return !((OptionParser) getSettings()).isHelp();
    }
}
