/*
 * Prints console messages for the stages of shutting down a background translation process. The
 * two constructor flags shape the output. wrapUp adds the version header in announceShutdown and
 * drops the trailing blank line after each final status. forceShutdown adds a note after a
 * timeout. The error path ends in reportKillFailed and so shares its red SHUTDOWN FAILED banner.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.TranslatorException;

public class UndoLog implements StageListener {

    private final ConsoleReporter process;
    /**
     * These flags are never reassigned after construction.
     */
    private boolean wrapUp;
    private boolean forceShutdown;

    public UndoLog(ConsoleReporter process, boolean forceShutdown, boolean wrapUp) {
        this.process = process;
        this.wrapUp = wrapUp;
        this.forceShutdown = forceShutdown;
    }

    public void announceShutdown() {
        if (wrapUp) {
            process.printVersion();
            process.printBlankLine();
        }
        process.printLine("About to shut down background translation process.");
    }

    public void reportNotRunning(int pid) {
        // A pid of zero or less is treated as unknown and left out of the message.
        if (pid > 0) {
            process.printLine("Background translation process (pid %s) is not running.", pid);
        } else {
            process.printLine("Background translation process is not running.", pid);
        }
        if (!wrapUp) {
            process.printBlankLine();
        }
    }

    public void reportShutdownRequest(int pid) {
        process.printLine("Shutdown request sent to background translation process (pid %s).", pid);
    }

    public void reportBusy(int pid, long timeoutMillis) {
        // Integer division truncates, so 1500 ms prints as "1 second" and 999 ms as "0 seconds";
        // the plural follows the truncated value.
        int seconds = (int) (timeoutMillis / 1000);
        process.printLine("Background translation process (pid %s) is busy, will retry in %s second%s.",
            pid, seconds, seconds != 1 ? "s" : "");
    }

    public void reportShutdownError(int pid, TranslatorException e) {
        // printText adds no line break, so the pid or period printed next ends the same line.
        process.printText("Error shutting down background translation process");
        if (pid > 0) {
            process.printLine(" (pid %s).", pid);
        } else {
            process.printLine(".");
        }
        process.printLine(e.getMessage());
        // Every shutdown error also ends with the kill-failed lines and the SHUTDOWN FAILED
        // banner.
        reportKillFailed(pid);
    }

    public void reportTimeout(int pid) {
        process.printLine("Timeout exceeded shutting down background translation process (pid %s).", pid);
        if (forceShutdown) {
            process.printLine("  Will force shutdown.");
        }
    }

    public void reportKilled(int pid) {
        process.printLine("Background translation process (pid %s) has been KILLED.", pid);
        process.printBlankLine();
        process.printLine("SHUTDOWN SUCCESSFUL");
        if (!wrapUp) {
            process.printBlankLine();
        }
    }

    public void reportKillFailed(int pid) {
        if (pid > 0) {
            process.printLine("Background translation process (pid %s) has NOT been killed.", pid);
        } else {
            process.printLine("Background translation process has NOT been killed.");
        }
        process.printLine("Use OS command or Task Manager to kill background translation process if necessary.",
            pid);
        process.printBlankLine();
        process.printRedErrorLine("SHUTDOWN FAILED");
        if (!wrapUp) {
            process.printBlankLine();
        }
    }

    public void reportExitRequested(int pid) {
        process.printLine("Background translation process has received shutdown request and will exit NOW.", pid);
        process.printBlankLine();
        process.printLine("SHUTDOWN SUCCESSFUL");
        if (!wrapUp) {
            process.printBlankLine();
        }
    }


    public void onFinish() {
        // no-op
    }
}
