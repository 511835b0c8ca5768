/*
 * Parses the arguments of the start-daemon command: it needs exactly one argument and keeps it as
 * the pid file path.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonStartArgs implements CommandDescriptor {
	
	private final File pidFile;

	public DaemonStartArgs(ProcessDescriptor spec) throws TranslatorException {
		List args = spec.getArgs();
		// Zero, or two or more, arguments are rejected with an error that lists them.
		if (args.size() != 1) {
			throw TranslatorException.createFormatted("Invalid arguments for start daemon command %s.", args);
		}
		
		this.pidFile = new File((String) args.get(0));
	}

	/**
	 * Reports the START_COMMAND name, so these arguments are matched to that command.
	 */
	public String getName() {
		return StartCommand.START_COMMAND.getName();
	}
	
	final File getFile() {
		return pidFile;
	}

}
