/*
 * Formats and prints the tool's console output. Plain lines go to Jansi's standard output stream
 * and errors to its standard error stream, with printf-style formatting applied only when
 * arguments are given. Multi-section error reports are built from positional templates, filled
 * with details from ProductInfo and with repository paths and permission states, usually after a
 * shared header that names the product. Static helpers build message texts (cause chains,
 * warnings, registration and rejection notices) that callers print or pass on. The only instance
 * state is the progress line on screen, which printProgress uses to erase and redraw that line in
 * place.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.hook.RejectedRef;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reporter that sends output to the console.
 * 
 */
public class ConsoleReporter {

	/**
	 * Put in front of every line printed by printErrorBlock, so each line of a multi-line error
	 * carries the marker.
	 */
	private static final String ERROR_PREFIX = "error: ";
	/**
	 * Four-space indent used by indented lines and by progress lines; its length counts toward the
	 * cursor movement that erases a progress line.
	 */
	private static final String INDENT       = "    ";

    /**
     * Text of the progress line now on screen, indent included, or null when none is shown;
     * printProgress moves the cursor back by exactly its length.
     */
    private String progressLine;

    /**
     * Positional arguments: 1 product name, 2 product URL, 3 full version description; every
     * caller passes them to printErrorLine in that order.
     */
    private static final String ERROR_REPORT_HEADER =
        "\n" +
        "%1$s ERROR REPORT (%3$s):\n" +
        "\n" +
        "You've received this message because %1$s (%2$s) is installed in your repository\n" +
        "and an error that needs to be dealt with has occurred in %1$s translation engine.\n";

    /**
     * Uses positions 1 (description), 5 (Git location, shown as the error log path), 6 (issues
     * URL), 7 and 8 (Subversion and Git permissions) and 9 (recovery URL) of the nine arguments
     * printRepositoryError passes.
     */
    private static final String UNRECOVERABLE_ERROR_FORMAT =
        "UNRECOVERABLE ERROR:\n" +
        "\t%1$s\n" +
        "\n" +
        "CURRENT STATE:\n" +
        " \tSubversion: %7$s\n" +
        "\tGit       : %8$s\n" +
        "\n" +
        "TO RECOVER:\n" +
        "\tFollow Error Recovery procedure described at\n" +
        "\t   %9$s\n" +
        "\n" +
        "TO REPORT:\n" +
        "\t1) Get error log from the server at\n" +
        "\t   '%5$s'\n" +
        "\n" +
        "\t2) Report an issue at %6$s\n" +
        "\n" +
        "THANK YOU!";

    /**
     * Same layout and positions as the unrecoverable format under a WARNING heading;
     * formatRepositoryWarning fills it and returns the text instead of printing it.
     */
    private static final String WARNING_FORMAT =
        "WARNING:\n" +
        "\t%1$s\n" +
        "\n" +
        "CURRENT STATE:\n" +
        " \tSubversion: %7$s\n" +
        "\tGit       : %8$s\n" +
        "\n" +
        "TO RECOVER:\n" +
        "\tFollow Error Recovery procedure described at\n" +
        "\t   %9$s\n" +
        "\n" +
        "TO REPORT:\n" +
        "\t1) Get error log from the server at\n" +
        "\t   '%5$s'\n" +
        "\n" +
        "\t2) Report an issue at %6$s\n" +
        "\n" +
        "THANK YOU!";

    /**
     * Compact warning printed by printRepositoryError for warning reports: 1 is the description, 2
     * and 3 are the Subversion and Git permissions.
     */
    private static final String SHORT_WARNING_FORMAT =
        "WARNING:\n" +
        " \t%1$s\n" +
        "\n" +
        "CURRENT STATE:\n" +
        " \tSubversion: %2$s\n" +
        "\tGit       : %3$s\n";

    /**
     * Positions: 1 message, 2 script name, 3 repository path, 4 product name, 5 logs path, 6
     * issues URL, which is the order printTemporaryError passes.
     */
    private static final String TEMPORARY_ERROR_FORMAT =
        "TEMPORARY ERROR:\n" +
        "\t%1$s\n" +
        "\n" +
        "CURRENT STATE:\n" +
        "\tBoth Git and Subversion repository are open for pushes or commits.\n" +
        "\tYour commit was not committed, but you may retry it.\n" +
        "\n" +
        "TO RECOVER:\n" +
        "\t  A) Address the problem if possible and then retry commit\n" +
        "\tOR\n" +
        "\t  B) Run on the server\n" +
        "\t     $ %2$s uninstall %3$s\n" +
        "\n" +
        "\tIMPORTANT: As soon as %4$s is uninstalled, both Git and Subversion repositories\n" +
        "\t           will become open, but no synchronization will take place.\n" +
        "\n" +
        "TO REPORT:\n" +
        "\tReport an issue at %6$s\n" +
        "\tYou may find logs on the server at '%5$s'\n" +
        "\n" +
        "THANK YOU!";

    /**
     * Positions follow printSvnConfigError: 1 reason, 2 script name, 3 Subversion path, 5 the
     * configuration file, shown where the log location goes, 6 issues URL.
     */
    private static final String SVN_CONFIG_ERROR_FORMAT =
        "UNRECOVERABLE ERROR:\n" +
        "\t%1$s\n" +
        "\n" +
        "CURRENT STATE:\n" +
        "\tInvalid Subversion repository configuration.\n" +
        "\n" +
        "TO RECOVER:\n" +
        "\tFix Subversion repository configuration,\n" +
        "\tRun on the server:\n" +
        "\t   $ %2$s install %3$s\n" +
        "\n" +
        "TO REPORT:\n" +
        "\t1) Get error log from the server at\n" +
        "\t   '%5$s'\n" +
        "\n" +
        "\t2) Report an issue at %6$s\n" +
        "\n" +
        "THANK YOU!";

    /**
     * Filled by printGitConfigError; the recovery commands show a literal placeholder for the
     * Subversion repository instead of a passed path.
     */
    private static final String GIT_CONFIG_ERROR_FORMAT =
        "UNRECOVERABLE ERROR:\n" +
        "\t%1$s\n" +
        "\n" +
        "CURRENT STATE:\n" +
        "\tInvalid git repository configuration.\n" +
        "\n" +
        "TO RECOVER:\n" +
        "\tFind Subversion repository linked to this Git repository on the server,\n" +
        "\tRun on that Subversion repository\n" +
        "\t  A) $ %2$s install --rebuild <subversion repository>\n" +
        "\tOR\n" +
        "\t  B) $ %2$s uninstall <subversion repository>\n" +
        "\n" +
        "\tIMPORTANT: as soon as %4$s is uninstalled, both Git and Subversion repositories\n" +
        "\t           will become open, but no synchronization will take place.\n" +
        "\n" +
        "TO REPORT:\n" +
        "\t1) Get error log from the server at\n" +
        "\t   '%5$s'\n" +
        "\n" +
        "\t2) Report an issue at %6$s\n" +
        "\n" +
        "THANK YOU!";

    /**
     * Enabling colour here goes through the static Ansi switch, so it takes effect for the whole
     * process, not just this instance.
     */
    public ConsoleReporter() {
        setColorEnabled(true);
    }

    public void printText(String text) {
        standardOut().print(text);
    }

    public void printBlankLine() {
        printLine("");
    }

    /**
     * The level passed on does not change the output, so this prints flush left.
     */
    public void printLine(String line, Object... args) {
        printLevelLine(0, line, args);
    }

	/**
	 * Indent and line are written to standard error by two calls with no newline between them, so
	 * they form one line.
	 */
	public void printIndentedError(String text, Object... args) {
		printErrorText(INDENT);
		printErrorLine(text, args);
	}

    public void printIndentedLine(String line, Object... args) {
		printText(INDENT);
		printLine(line, args);
    }

    /**
     * Routed through printErrorBlock, so each line of the formatted text gets the error prefix.
     */
    public void printError(String line, Object... args) {
		printErrorBlock(0, line, args);
    }

    /**
     * The output is the same for every level; the line goes out unchanged when args is null or
     * empty, so a literal percent sign is safe then, and through String.format otherwise.
     */
    public void printLevelLine(int level, String line, Object... args) {
		if (args != null && args.length > 0) {
			line = String.format(line, args);
		}
        standardOut().println(line);
    }

    /**
     * colorize sets red, renders the text and resets to the default colour, so later output does
     * not stay red.
     */
    public void printRedErrorLine(String line) {
		standardErr().println(colorize(line, Ansi.Color.RED));
    }

    public void printRedLine(String line) {
		standardOut().println(colorize(line, Ansi.Color.RED));
    }

    /**
     * Formats first and splits afterwards, so line breaks coming from the template or from the
     * arguments both get the prefix; "a\nb" prints "error: a" then "error: b". String.split drops
     * trailing empty strings, so text ending in a newline, such as formatCauseChain output, adds
     * no empty prefixed line.
     */
    public void printErrorBlock(int level, String block, Object... args) {
		if (args != null && args.length > 0) {
			block = String.format(block, args);
		}
		for (String line : block.split("\n")) {
			printErrorText(ERROR_PREFIX);
			printErrorLine(line);
		}
    }

	public void printErrorText(String text) {
		standardErr().print(text);
	}

    /**
     * The same rule as printLevelLine: formatting happens only when arguments are given.
     */
    public void printErrorLine(String line, Object... args) {
		if (args != null && args.length > 0) {
			line = String.format(line, args);
		}
        standardErr().println(line);
    }

    private PrintStream standardOut() {
        return AnsiConsole.out();
    }

    private PrintStream standardErr() {
        return AnsiConsole.err();
    }

    /**
     * Redraws one status line in place. If a line is showing, the cursor moves left by its length
     * and the rest of the line is erased; for "    Copying" that is 11 columns. A non-null line is
     * then formatted, indented, printed in yellow and remembered. A null line only erases the old
     * one and forgets it. No newline is ever printed, so a null call should come before ordinary
     * output to clear the line.
     */
    public void printProgress(String line, Object... args) {
        Ansi ansi = Ansi.ansi();
        if (progressLine != null) {
            ansi = ansi.cursorLeft(progressLine.length()).eraseLine(Ansi.Erase.FORWARD);
        }

        if (line != null) {
            // String.format is applied even with no arguments, unlike printLine, so a literal
            // percent sign here must be written as %%.
            progressLine = INDENT + String.format(line, args);
            standardOut().print(ansi.fg(Ansi.Color.YELLOW).render(progressLine).fg(Ansi.Color.DEFAULT));
        } else if (progressLine != null) {
            // Prints only the accumulated erase sequence, leaving the cursor where the cleared
            // progress line began.
            standardOut().print(ansi);
            progressLine = null;
        }
    }

    /**
     * Lists only commands that have a name and are visible. Each summary goes on its own
     * tab-indented line, and because the newline comes before each entry, the list starts with an
     * empty line after the heading. The unchecked cast means an element that is not a Command
     * fails with ClassCastException.
     */
    public void printUsage(List commands) throws CommandException {
        ProductInfo productInfo = ProductInfo.getInstance();

        printLine("usage: %s <command> [options] [args]", productInfo.getScriptName());
        printBlankLine();
        printLine("Available commands:");

		StringBuilder builder = new StringBuilder();
        for (Command command : (List<Command>) commands) {
            if (command.getName() != null && command.isVisible()) {
				builder.append("\n");
				builder.append("\t");
				command.appendSummary(builder);
            }
        }
		// Passed without arguments, so percent signs in the summaries are printed as they are.
		printLine(builder.toString());

        printBlankLine();
        printLine("Type '%s help <command>' for more information on a specific command.", productInfo.getScriptName());
        printLine("Type '%s --version' to see the program version.", productInfo.getScriptName());
        printBlankLine();
        printLine("%s is a tool for a safe and smooth migration from Subversion to Git.", productInfo.getReadableName());
		printLine("For additional information see http://%s/", productInfo.getHost());
    }

	/**
	 * If appendHelp throws a TranslatorException, it propagates before anything is printed.
	 */
	public void printCommandHelp(Command command) throws TranslatorException {
		StringBuilder builder = new StringBuilder();
		command.appendHelp(builder);
		printLine(builder.toString());
	}

	public void printVersion() {
		printLine(ProductInfo.getInstance().getFullDescription());
		printEapWarning();
	}

	private void printEapWarning() {
		if (ProductInfo.getInstance().isEap()) {
			printLine("This is an EAP build, which you may not like to use in production environment.");
		}
	}

	public void printCopyright() {
        ProductInfo productInfo = ProductInfo.getInstance();
        printLine("%s", productInfo.getFullDescription());
		printEapWarning();
		printLine("  (c) Example Corp 2012-2013 (http://%s/)", productInfo.getHost());
	}

	/**
	 * An empty cause chain falls back to a fixed text; printError adds the error prefix to each
	 * line of the chain.
	 */
	public void printTranslatorError(TranslatorException te) {
        final String errorMessage = formatCauseChain(te);
		printError(errorMessage.length() == 0 ? "Unknown error" : errorMessage);
	}

	/**
	 * Unlike printTranslatorError, an empty chain prints nothing before the report request. The
	 * request names the log file when one is given and otherwise says that logs could not be
	 * written.
	 */
	public void printUnexpectedError(Throwable th, File logFile) {
        final String errorMessage = formatCauseChain(th);
        if (errorMessage.length() != 0) {
            printError(errorMessage);
        }
        if (logFile != null) {
			printError("Unexpected error has occurred; please report along with the logs ('%s')", logFile.getAbsoluteFile());
			printError("  to %s, thank you!", ProductInfo.getInstance().getIssuesTrackerUrl());
        } else {
			printError("Unexpected error has occurred; please report to %s, thank you!", ProductInfo.getInstance().getIssuesTrackerUrl());
            printError("It was not possible to write logs.");
        }
    }

    /**
     * Walks the throwable and its causes, collecting each non-empty message split into trimmed
     * lines and skipping a message equal to the one directly before it. Consecutive duplicate
     * lines are then removed and each line is followed by a newline. Example: "Failed: x" caused
     * by "x" caused by "x" gives "Failed: x\nx\n". When there are no messages, the result is "".
     */
    public static String formatCauseChain(Throwable th) {
        final List<String> messageLines = new ArrayList<String>();

        final Set<Throwable> processed = new HashSet<Throwable>();
        String lastThrowableMessage = null;
        Throwable throwable = th;
        while (throwable != null) {
            final String throwableMessage = throwable.getMessage();
            if (throwableMessage != null && throwableMessage.length() != 0 &&
                (lastThrowableMessage == null || !lastThrowableMessage.equals(throwableMessage))) {
                final String[] splitThrowableMessage = throwableMessage.split("\n");
                for (String messageLine : splitThrowableMessage) {
                    messageLines.add(messageLine.trim());
                }
            }
            // Updated even when the message is null, so only directly adjacent causes are
            // compared, and a null message breaks a run of repeats.
            lastThrowableMessage = throwableMessage;
            throwable = throwable.getCause();
            // Each cause is recorded once it has been reached; reaching a recorded one again ends
            // the walk, so a cause chain that loops back on itself terminates.
            if (processed.contains(throwable)) {
                break; // circular exception chain
            }
            processed.add(throwable);
        }

        // Removes repeats that span messages, for example when one message's last line equals the
        // next message's first line.
        final List<String> linesToPrint = removeConsecutiveDuplicates(messageLines);

        StringBuilder messageBuilder = new StringBuilder();
        for (String messageLine : linesToPrint) {
            messageBuilder.append(messageLine).append('\n');
        }

        return messageBuilder.toString();
    }

    /**
     * Warning reports print only the short format with no header; other reports print the header
     * and then the full unrecoverable report. Permissions read "READ AND WRITE" when that side is
     * enabled and "READ ONLY" otherwise, e.g. Subversion enabled and Git disabled gives Subversion
     * read and write, Git read only. The Subversion location must not be null, since its absolute
     * path is read directly.
     */
    public void printRepositoryError(File subversionRepositoryLocation, InstallationReport installationReport) {
        final ProductInfo productInfo = ProductInfo.getInstance();

        final String productName = productInfo.getReadableName();
        final String productUrl = String.format("http://%s/", productInfo.getHost());
        final String productVersion = productInfo.getFullDescription();
        final String productCommand = productInfo.getScriptName();

        final String verb = installationReport.getDescription();
        final String subversionRepositoryPath = subversionRepositoryLocation.getAbsolutePath();

        final String issuesUrl = productInfo.getIssuesTrackerUrl();
        final String gitRepositoryPermissions = installationReport.isGitEnabled() ? "READ AND WRITE" : "READ ONLY";
        final String subversionRepositoryPermissions = installationReport.isSvnEnabled() ? "READ AND WRITE" : "READ ONLY";

        if (installationReport.isWarning()) {
            printErrorLine(SHORT_WARNING_FORMAT,
                    verb,
                    subversionRepositoryPermissions,
                    gitRepositoryPermissions);
        } else {
            printErrorLine(ERROR_REPORT_HEADER,
                    productName,
                    productUrl,
                    productVersion);

            // When the report carries no file, the fallback is the pid file that RepositoryLocator
            // derives from the Subversion location; this path is shown as where to get the error
            // log.
            File gitRepositoryPath = installationReport.getFile();
            if (gitRepositoryPath == null) {
                gitRepositoryPath = RepositoryLocator.forAbsoluteFile(subversionRepositoryLocation).getPidFile();
            }

            final String gitRepositoryLocation = gitRepositoryPath.getAbsolutePath();

            final String recoveryUrl = getRecoveryUrl();

            printErrorLine(UNRECOVERABLE_ERROR_FORMAT,
                    verb,
                    productCommand,
                    subversionRepositoryPath,
                    productName,
                    gitRepositoryLocation,
                    issuesUrl,
                    subversionRepositoryPermissions,
                    gitRepositoryPermissions,
                    recoveryUrl);
        }
    }

    /**
     * Builds the same nine arguments as the non-warning branch of printRepositoryError, but uses
     * the warning template, adds no header and returns the text for the caller to deliver.
     */
    public static String formatRepositoryWarning(File subversionRepositoryLocation, InstallationReport installationReport) {
        final ProductInfo productInfo = ProductInfo.getInstance();

        final String productName = productInfo.getReadableName();

        final String productCommand = productInfo.getScriptName();

        final String verb = installationReport.getDescription();
        final String subversionRepositoryPath = subversionRepositoryLocation.getAbsolutePath();

        final String issuesUrl = productInfo.getIssuesTrackerUrl();
        final String gitRepositoryPermissions = installationReport.isGitEnabled() ? "READ AND WRITE" : "READ ONLY";
        final String subversionRepositoryPermissions = installationReport.isSvnEnabled() ? "READ AND WRITE" : "READ ONLY";

        File gitRepositoryPath = installationReport.getFile();
        if (gitRepositoryPath == null) {
            gitRepositoryPath = RepositoryLocator.forAbsoluteFile(subversionRepositoryLocation).getPidFile();
        }

        final String gitRepositoryLocation = gitRepositoryPath.getAbsolutePath();
        final String recoveryUrl = getRecoveryUrl();

        return String.format(WARNING_FORMAT,
                verb,
                productCommand,
                subversionRepositoryPath,
                productName,
                gitRepositoryLocation,
                issuesUrl,
                subversionRepositoryPermissions,
                gitRepositoryPermissions,
                recoveryUrl);
    }

    /**
     * Rebuilt from the current product host on each call and shared by both repository reports.
     */
    private static String getRecoveryUrl() {
        return "http://" + ProductInfo.getInstance().getHost() + "/book/#recovery";
    }

	/**
	 * The header is always printed. The report text is printed only when it is non-null, and
	 * without arguments, so percent signs in it are not treated as format specifiers.
	 */
	public void printErrorReport(String reportText) {
		final ProductInfo productInfo = ProductInfo.getInstance();
		final String productName = productInfo.getReadableName();
		final String productUrl = String.format("http://%s", productInfo.getHost());
		final String productVersion = productInfo.getFullDescription();

		printErrorLine(ERROR_REPORT_HEADER,
				productName,
				productUrl,
				productVersion);

		if (reportText != null) {
			printErrorLine(reportText);
		}
	}

	/**
	 * Copes with missing inputs. A null location shows a placeholder name in the uninstall
	 * command. A null config gives a logs path made of the repository path, a slash if one is
	 * missing, the product name and "logs/"; "/srv/repo" with name n gives "/srv/repo/n/logs/".
	 * With a config, its source directory path is shown instead.
	 */
	public void printTemporaryError(File subversionRepositoryLocation, RepositoryConfig repositoryConfig, String long_message) {
		final ProductInfo productInfo = ProductInfo.getInstance();
		final String productName = productInfo.getReadableName();
		final String productUrl = String.format("http://%s", productInfo.getHost());
		final String productVersion = productInfo.getFullDescription();

		printErrorLine(ERROR_REPORT_HEADER,
				productName,
				productUrl,
				productVersion);

		final String productCommand = productInfo.getScriptName();

		final String repositoryPath;
		if (subversionRepositoryLocation == null) {
			repositoryPath = "SVN_REPOS_PATH";
		} else {
			repositoryPath = subversionRepositoryLocation.getAbsolutePath();
		}

		final String logsPath;
		if (repositoryConfig == null) {
			String repositoryPathWithSlash = repositoryPath;
			if (!repositoryPath.endsWith("/")) {
				repositoryPathWithSlash = repositoryPathWithSlash + "/";
			}
			logsPath = repositoryPathWithSlash + ProductInfo.getInstance().getName() + "/logs/";
		} else {
			logsPath = repositoryConfig.getSourceDir().getPath();
		}
		final String issuesUrl = productInfo.getIssuesTrackerUrl();

		printErrorLine(TEMPORARY_ERROR_FORMAT,
				long_message,
				productCommand,
				repositoryPath,
				productName,
				logsPath,
				issuesUrl);

	}

	/**
	 * The configuration file fills position 5, where the log location appears, through its
	 * toString form. subversionRepositoryLocation must not be null, since its absolute path is
	 * read directly.
	 */
	public void printSvnConfigError(File subversionRepositoryLocation, File repositoryConfigPath, String reason) {
		final ProductInfo productInfo = ProductInfo.getInstance();
		final String productName = productInfo.getReadableName();
		final String productUrl = String.format("http://%s", productInfo.getHost());
		final String productVersion = productInfo.getFullDescription();

		printErrorLine(ERROR_REPORT_HEADER,
				productName,
				productUrl,
				productVersion);

		final String productCommand = productInfo.getScriptName();
		final String subversionRepositoryPath = subversionRepositoryLocation.getAbsolutePath();
		final String issuesUrl = productInfo.getIssuesTrackerUrl();

		printErrorLine(SVN_CONFIG_ERROR_FORMAT,
				reason,
				productCommand,
				subversionRepositoryPath,
				productName,
				repositoryConfigPath,
				issuesUrl);

	}

	/**
	 * Follows the same pattern as printSvnConfigError: the Git path fills position 3 and
	 * subRepoConfig fills position 5 through its toString form. gitRepositoryLocation must not be
	 * null.
	 */
	public void printGitConfigError(File gitRepositoryLocation, File subRepoConfig, String reason) {
		final ProductInfo productInfo = ProductInfo.getInstance();
		final String productName = productInfo.getReadableName();
		final String productUrl = String.format("http://%s", productInfo.getHost());
		final String productVersion = productInfo.getFullDescription();

		printErrorLine(ERROR_REPORT_HEADER,
				productName,
				productUrl,
				productVersion);

		final String productCommand = productInfo.getScriptName();
		final String gRepoPath = gitRepositoryLocation.getAbsolutePath();
		final String issuesUrl = productInfo.getIssuesTrackerUrl();

		printErrorLine(GIT_CONFIG_ERROR_FORMAT,
				reason,
				productCommand,
				gRepoPath,
				productName,
				subRepoConfig,
				issuesUrl);

	}

    /**
     * Writes a header naming the product and its host, then each entry's message on its own line.
     * Every element must be a RegistrationEntry; an empty list leaves only the header.
     */
    public static String formatRegistrationMessage(List errors) {
        final StringBuilder errorsBuilder = new StringBuilder();
        errorsBuilder.append(String.format("\nYou've received this message because %s (http://%s/), is installed in your repository.\n",
                ProductInfo.getInstance().getReadableName(), ProductInfo.getInstance().getHost()));
        errorsBuilder.append(String.format("Please read important information on %s registration:\n\n", ProductInfo.getInstance().getReadableName()));
        for (RegistrationEntry entry : (List<RegistrationEntry>) errors) {
            errorsBuilder.append(entry.getMessage());
            errorsBuilder.append("\n");
        }
        return errorsBuilder.toString();
    }

    /**
     * Lists each location on its own line with a two-space indent, followed by a blank line and
     * the --key hint. Files appear through toString, so the paths are shown as given, not made
     * absolute.
     */
    public String formatKeyNotFound(List locations) {
        final StringBuilder locationsBuilder = new StringBuilder();
        locationsBuilder.append("Registration key file has not been found at the following locations:\n\n");
        for (File location : (List<File>) locations) {
            locationsBuilder.append("  ");
            locationsBuilder.append(location);
            locationsBuilder.append('\n');
        }
        locationsBuilder.append('\n');
        locationsBuilder.append("You may specify registration key file location with the --key option.");
        return locationsBuilder.toString();
    }

    public static String formatNoChangedRefs() {
        StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append(String.format("No changed refs detected:\nPlease make sure STDIN is redirected into %s pre-receive hook",
                ProductInfo.getInstance().getName()));
        return errorBuilder.toString();
    }

    /**
     * Each rejected ref's name goes on its own tab-indented line; an empty list yields only the
     * heading line.
     */
    public static String formatRejectedRefs(List refs) {
        final StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append("Update of the following refs has been REJECTED:\n");
        for (RejectedRef ref : (List<RejectedRef>) refs) {
            String refName = ref.getRef().getName();
            errorBuilder.append("\t");
            errorBuilder.append(refName);
            errorBuilder.append("\n");
        }
        return errorBuilder.toString();
    }

    /**
     * The positional %1$s lets one argument fill both mentions of the product name.
     */
    public static String formatCommitRejected() {
        return String.format("Commit rejected: %1$s installation is in progress.\n" +
                "Commits will be allowed as soon as %1$s installation is completed.",
                ProductInfo.getInstance().getReadableName());
    }

    public static String formatPushRejected() {
        return String.format("Push rejected: %1$s installation is in progress.\n" +
                "Pushes will be allowed as soon as %1$s installation is completed.",
                ProductInfo.getInstance().getReadableName());
    }

    public static String formatOperationRejected() {
        return String.format("Operation rejected: %1$s installation is in progress.\n" +
                "Operations will be allowed as soon as %1$s installation is completed.",
                ProductInfo.getInstance().getReadableName());
    }

    /**
     * Texts of the warning report kept while an install or import runs; see
     * ProjectTask.createInstallationReport and updateInstallationReport.
     */
    public static String getInstallReportMessage() {
        return String.format("%s installation is in progress: Git commits are being translated to Subversion revisions.",
                ProductInfo.getInstance().getReadableName());
    }

    public static String getImportReportMessage() {
        return String.format("%s installation is in progress: Subversion revisions are being translated to Git commits.",
                ProductInfo.getInstance().getReadableName());
    }

    public static String getUpdateReportMessage() {
        return String.format("%s installation is in progress: repositories are being updated.",
                ProductInfo.getInstance().getReadableName());
    }

    /**
     * Passed with no arguments, so the text is printed literally, percent signs included.
     */
    public void printRawError(String text) {
        printErrorLine(text);
    }


    /**
     * Ansi.setEnabled is a static switch, so this affects all colour output in the process,
     * including colorize and printProgress.
     */
    public void setColorEnabled(boolean enable) {
        Ansi.setEnabled(enable);
    }

    /**
     * The status is normalized by formatPath and printed before the file, indented: status
     * "trunk/" with file f prints "    /trunk : f".
     */
    public void printPathStatus(File path, String status) {
        String normalizedPath = formatPath(status);
        printIndentedLine("%s : %s", normalizedPath, path);
    }

    /**
     * Strips at most one leading and one trailing slash, then adds a single leading slash; null or
     * empty gives "<root>". "/trunk/" becomes "/trunk", "/" becomes "<root>", "a/b" becomes
     * "/a/b", and "//x" stays "//x" because only one slash is removed.
     */
    public static String formatPath(String status) {
        if (status != null) {
            if (status.startsWith("/")) {
                status = status.substring("/".length());
            }
            if (status.endsWith("/")) {
                status = status.substring(0, status.length() - 1);
            }
        }
        return status == null || status.length() == 0 ? "<root>" : '/' + status;
    }

    /**
     * Adds quotes when any character is not a letter, digit, underscore, hyphen, dot or slash of
     * either kind: "my repo" becomes "\"my repo\"", while "a/b_c" is unchanged. Inner quotes are
     * not escaped, an empty string is returned unquoted, and a null string throws
     * NullPointerException.
     */
    public static String quoteIfNeeded(String str) {
        boolean needsQuotes = false;
        for (char ch : str.toCharArray()) {
            if (!Character.isLetterOrDigit(ch) && '_' != ch && '-' != ch && '.' != ch && '/' != ch && '\\' != ch) {
                needsQuotes = true;
                break;
            }
        }
        return needsQuotes ? '"' + str + '"' : str;
    }

    /**
     * Keeps the first string of each run of equal neighbours and keeps repeats that are not
     * adjacent: [a, a, b, a] becomes [a, b, a].
     */
    private static List removeConsecutiveDuplicates(List strings) {
        final List withoutDuplicates = new ArrayList(strings.size());
        String previousString = null;
        for (String string : (List<String>) strings) {
            if (previousString != null && previousString.equals(string)) {
                continue;
            }
            withoutDuplicates.add(string);
            previousString = string;
        }
        return withoutDuplicates;
    }

	private static String colorize(String text, Ansi.Color color) {
		return Ansi.ansi().fg(color).render(text).fg(Ansi.Color.DEFAULT).toString();
	}

    /**
     * Flushes System.out and System.err directly, not the AnsiConsole streams used for printing.
     */
    public void flushStreams() {
        flushStream(System.out);
        flushStream(System.err);
    }

    /**
     * Catches any Throwable and logs it to ErrorLog, so a failed flush never propagates to the
     * caller.
     */
    private void flushStream(PrintStream stream) {
        try {
            if (stream != null) {
                stream.flush();
            }
        } catch (Throwable th) {
            ErrorLog.getInstance().logException(th);
        }
    }
}
