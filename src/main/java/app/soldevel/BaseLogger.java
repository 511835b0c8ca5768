/*
 * Routes messages by level to standard output or standard error. Debug and plain log messages go
 * to output, while warnings and errors go to error with an optional stack trace. Info and trace
 * output is discarded.
 */
package app.soldevel;

public class BaseLogger implements Logger {

	public void debug(final String message) {
		System.out.println(message);
	}

	public void error(final String message, final Throwable error) {
		System.err.println(message);
		if (error != null) {
			error.printStackTrace();
		}
	}

	/**
	 * Left empty, so info messages are dropped; trace forwards here and is dropped too.
	 */
	public void info(final String message) {}

	public void trace(final String message) {
		info(message);
	}

	public void warn(final String message) {
		System.err.println(message);
	}

	public void warn(final String message, final Throwable error) {
		warn(message);
		if (error != null) {
			error.printStackTrace();
		}
	}

	/**
	 * Plain messages go out at debug level.
	 */
	public void log(final String message) {
		debug(message);
	}

}
