/*
 * Runs the pre-receive hook: before handing over to the superclass, it refuses a push that has no
 * ref updates or that updates any ref under refs/svn/, in both cases by throwing a formatted
 * exception. When the superclass returns 0, it prints either the license message or a repository
 * warning built from the error report, and a failure while printing is only logged. createRequest
 * packs the repository root, the repository directory and the ref update lines into one packet.
 */
package org.tmatesoft.translator.hook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.soldevel.PathUtils;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

public class PreReceiveHook extends StdinHook {

    public static final String PRE_RECEIVE_NAME = "pre-receive";

    /**
     * Carries only the name, which ReflectiveProcessFactory.matches compares against the command
     * name requested from ProcessRegistry.
     */
    private static final Command PRE_RECEIVE_DESCRIPTOR = new OptionBuilder()
            .setName(PRE_RECEIVE_NAME)
            .build();

    /**
     * Arguments are parsed into PostReceiveArguments, and the hook is then built reflectively
     * through the (environment, arguments) constructor below.
     */
    public static ProcessFactory createFactory() {
        return ReflectiveProcessFactory.of(PRE_RECEIVE_DESCRIPTOR, PostReceiveArguments.class, PreReceiveHook.class);
    }

    public PreReceiveHook(DefaultProcessEnvironment environment, PostReceiveArguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected int executeHook() throws TranslatorException {
        // An empty update list is treated as an error rather than as a no-op.
        List rejectedRefs = getRefUpdates();
        if (rejectedRefs.isEmpty()) {
            String message = ConsoleReporter.formatNoChangedRefs();
            throw new FormattedException(message);
        }

        // If any pushed ref lies under this prefix, the whole push is rejected, and the message
        // lists only those refs.
        List unfinishedRefs = refsWithPrefix(rejectedRefs, "refs/svn/");
        if (!unfinishedRefs.isEmpty()) {
            String message = ConsoleReporter.formatRejectedRefs(unfinishedRefs);
            throw new FormattedException(message);
        }

        // Only a zero result leads to the follow-up message, and catching Throwable keeps a
        // printing failure from replacing the superclass's return code.
        final int returnCode = super.executeHook();
        if (returnCode == 0) {
            try {
                InstallationReport report = getErrorReport();
                printHookMessage(report);
            } catch (Throwable e) {
                ErrorLog.getInstance().logExceptionWithMessage(e, "Failed to print pre-receive hook message");
            }
        }
        return returnCode;

    }

    /**
     * Removes a trailing slash from the prefix first, so refs/svn/ becomes refs/svn, and then
     * tests each ref name with PathUtils.isPathPrefix. The elements must be RejectedRef, or the
     * cast throws ClassCastException.
     */
    private List refsWithPrefix(List list, String pathPrefix) {
        List result = new ArrayList();
        if (pathPrefix.endsWith("/")) {
            pathPrefix = pathPrefix.substring(0, pathPrefix.length() - "/".length());
        }
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            RejectedRef rejectedRef = (RejectedRef) iterator.next();
            if (PathUtils.isPathPrefix(rejectedRef.getRef().getName(), pathPrefix, true)) {
                result.add(rejectedRef);
            }
        }
        return result;
    }

    /**
     * A license message takes precedence; the repository warning is used only when there is no
     * license message and a report exists, and nothing is printed when both are null.
     */
    private void printHookMessage(InstallationReport report) throws TranslatorException {
        String message = null;
        if (getLicenseMessage() != null) {
            message = getLicenseMessage();
        } else if (report != null) {
            message = ConsoleReporter.formatRepositoryWarning(getRepositoryRoot(), report);
        }
        if (message != null) {
            ConsoleReporter registry = getOutput();
            registry.printRawError(message);
        }
    }

    /**
     * Arguments for the daemon: the repository root and the hook's repository directory; the
     * pushed ref updates follow as the packet's text, one line each.
     */
    @Override
    protected Packet createRequest() throws TranslatorException {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(PRE_RECEIVE_NAME);
        builder.addArgument(DaemonClient.toUnixPath(getRepositoryRoot()));
        builder.addArgument(DaemonClient.toUnixPath(((PostReceiveArguments) getSettings()).getRepository().getDir()));
        builder.setInput(RejectedRef.formatList(getRefUpdates()));
        return Packet.fromMessage(builder.build());
    }

    @Override
    protected boolean checksErrorReport() {
        return true;
    }
}
