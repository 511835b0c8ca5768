/*
 * Carries out the environment's process and file-permission operations on Unix-like systems by
 * running external commands (kill, ps, chmod) through ProcessExecutor. The current pid comes from
 * the first positive result among three sources: the launcher system property, the /proc/self link
 * on Linux, and the superclass. The first two sources can be switched off by system properties
 * read once at class load. Liveness checks try kill -0 and fall back to parsing ps output with
 * PidMatchingStream. The permission methods log command failures instead of propagating them.
 */
package org.tmatesoft.translator.process.platform;

import lib.core.util.exec.ProcessExecutor;
import app.errors.RepoException;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class ExecProcessManager extends Environment {
    private static final boolean useLauncherPid;
    private static final boolean useProcFs;
    static {
        String propertyValue = System.getProperty("subgit.useGetPidByJavaLauncherProperty", Boolean.TRUE.toString());
        useLauncherPid = Boolean.TRUE.toString().equalsIgnoreCase(propertyValue);
        propertyValue = System.getProperty("subgit.useGetPidByProcFs", Boolean.TRUE.toString());
        useProcFs = Boolean.TRUE.toString().equalsIgnoreCase(propertyValue);
    }

    private final OperatingSystem platform;

    public ExecProcessManager(OperatingSystem platform) {
        this.platform = platform;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return platform;
    }

    @Override
    protected File getSystemDataDirectory() {
        // System-wide data lives in a directory named after the product under /etc.
        return new File(new File("/etc"), ProductInfo.getInstance().getName());
    }

    @Override
    protected File getUserDataDirectory() {
        return getHomeDotDirectory();
    }

    @Override
    public int getPid() {
        // Sources are tried in order. A non-positive result, which both helpers return on failure,
        // moves on to the next source.
        if (useLauncherPid) {
            int pid = readLauncherPid();
            if (pid > 0) {
                return pid;
            }
        }
        if (useProcFs) {
            int pid = readProcPid();
            if (pid > 0) {
                return pid;
            }
        }
        return super.getPid();
    }

    private int readLauncherPid() {
        // Returns -1 when the property is absent, empty or not an integer, so getPid falls through
        // to the next source.
        final String pidPropertyValue = System.getProperty("sun.java.launcher.pid");
        if (pidPropertyValue == null || "".equals(pidPropertyValue)) {
            return -1;
        }
        try {
            return Integer.parseInt(pidPropertyValue);
        } catch (Throwable th) {
            ErrorLog.getInstance().logException(th);
            return -1;
        }
    }

    private int readProcPid() {
        if (getOperatingSystem() != OperatingSystem.LINUX) {
            return -1;
        }
        try {
            // On Linux /proc/self links to /proc/<pid>, so the canonical file's name is the pid.
            // Other systems return -1 without touching the filesystem.
            return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        } catch (Throwable th) {
            ErrorLog.getInstance().logException(th);
            return -1;
        }
    }

    @Override
    protected boolean terminateProcess(int pid) {
        if (pid <= 0) {
            return false;
        }
        int result = 0;
        try {
            // Sends SIGKILL through the kill command, and an exit code of 0 counts as terminated.
            result = runCommand("kill", "-9", Integer.toString(pid));
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logException(e);
        }
        return result == 0;
    }

    @Override
    protected boolean checkProcessRunning(int pid) throws TranslatorException {
        if (pid <= 0) {
            return false;
        }
        // kill -0 only tests whether the pid can be signalled. Any non-zero result, including -1
        // when the command could not run, triggers the ps check.
        int result = probePid(pid);
        if (result != 0) {
            result = psCheckPid(pid);
        }
        return result == 0;
    }

    @Override
    public void setWritable(boolean relaxed, File... files) {
        // For relaxed = true this builds "chmod -R g+rwX <absolute path>...". Null entries are
        // skipped. X grants execute only to directories and to files that are already executable.
        final List cmdline = new ArrayList();
        cmdline.add("chmod");
        if (relaxed) {
            cmdline.add("-R");
        }
        cmdline.add("g+rwX");
        for (File file : files) {
            if (file != null) {
                cmdline.add(file.getAbsolutePath());
            }
        }
        final String[] cmdlineArray = (String[]) cmdline.toArray(new String[cmdline.size()]);

        try {
            runCommand(cmdlineArray);
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logException(e);
        }
    }

    @Override
    public void setReadable(boolean relaxed, File... files) {
        final List cmdline = new ArrayList();
        cmdline.add("chmod");
        if (relaxed) {
            cmdline.add("-R");
        }
        // Same command shape as setWritable, but grants read (and execute via X) to user, group
        // and others.
        cmdline.add("ugo+rX");
        for (File file : files) {
            if (file != null) {
                cmdline.add(file.getAbsolutePath());
            }
        }
        final String[] cmdlineArray = (String[]) cmdline.toArray(new String[cmdline.size()]);

        try {
            runCommand(cmdlineArray);
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logException(e);
        }
    }

    @Override
    public void deleteFiles(File... files) {
        final List cmdline = new ArrayList();
        cmdline.add("chmod");
        cmdline.add("ugo+r");
        for (File file : files) {
            if (file != null) {
                cmdline.add(file.getAbsolutePath());
            }
        }
        final String[] cmdlineArray = (String[]) cmdline.toArray(new String[cmdline.size()]);

        try {
            runCommand(cmdlineArray);
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logException(e);
        }
    }

    private int probePid(int pid) {
        try {
            int result = runCommand("kill", "-0", Integer.toString(pid));
            ErrorLog.getInstance().logFormatted("'kill -0 %s' exit code = %s", pid, result);
            return result;
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logException(e);
        }
        return -1;
    }

    private int psCheckPid(int pid) throws TranslatorException {
        final PidMatchingStream output = new PidMatchingStream(pid);
        // A non-zero ps exit code is returned unchanged. Otherwise the pid must appear as a
        // whitespace-delimited token, since ps also prints a header line.
        final int exitCode = runCommandWithOutput(output, "ps", "-p", String.valueOf(pid), "-o", "pid");
        ErrorLog.getInstance().logFormatted("'ps -p %s -o pid' exit code = %s\nOut: %s", pid, exitCode, output);
        if (exitCode != 0) {
            return exitCode;
        }

        return output.containsPid() ? 0 : 1;
    }

    @Override
    protected String getJavaExecutableName() {
        return "java";
    }

    private int runCommand(String... cmdline) throws TranslatorException {
        return runCommandWithOutput(null, cmdline);
    }

    private int runCommandWithOutput(OutputStream output, String... cmdline) throws TranslatorException {
        // A RepoException from the executor is rethrown as a TranslatorException. runCommand
        // reaches this method with a null output stream.
        final List list = Arrays.asList(cmdline);
        try {
            return ProcessExecutor.execute(list, null, output, null);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }
}
