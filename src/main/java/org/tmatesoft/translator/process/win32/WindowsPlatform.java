/*
 * Windows implementation of the platform Environment. Data directories sit in a product-named
 * folder under SVNKit's system and per-user application data paths. Processes are started, stopped
 * and probed through the Kernel32 binding that KernelHolder supplies. startJavaProcess launches a
 * detached JVM from one quoted command-line string. terminateProcess and checkProcessRunning each
 * open a handle for the pid, use it once and close it. The file permission and deletion hooks do
 * nothing here.
 */
package org.tmatesoft.translator.process.win32;

import com.sun.jna.LastErrorException;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.KernelHolder;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.ProductInfo;

public class WindowsPlatform extends Environment {
    
    // DETACHED_PROCESS
    private static final int creationFlags = 8;
    
    public WindowsPlatform() {
    }
    
    public OperatingSystem getOperatingSystem() {
        return OperatingSystem.WINDOWS;
    }
    
    public File getSystemDataDirectory() {
        final File applicationData = SVNFileUtil.getSystemApplicationDataPath();
        return new File(applicationData, ProductInfo.getInstance().getName());
    }

    public File getUserDataDirectory() {
        final File applicationData = SVNFileUtil.getApplicationDataPath();
        return new File(applicationData, ProductInfo.getInstance().getName());
    }

    /**
     * Returns as soon as CreateProcess succeeds, without waiting for the child. It returns false
     * when the call fails or throws LastErrorException, which is logged. CreateProcess takes a
     * single command-line string rather than an argument array. So the java path and each JVM
     * option are wrapped in double quotes, the class path goes through CommandLine.quotePathList
     * and each program argument goes through CommandLine.quote.
     */
    public boolean startJavaProcess(File workingDir, List jvmOptions, Class mainClass, List args, String classPath) {
        StringBuffer command = new StringBuffer();
        command.append('"').append(getJavaBinaryPath()).append('"');
        command.append(' ');
        for (Iterator options = jvmOptions.iterator(); options.hasNext();) {
            String option = (String) options.next();
            command.append('"').append(option).append('"');
            command.append(' ');
        }
        command.append("-cp ");
        command.append(CommandLine.quotePathList(classPath));
        command.append(" ");
        command.append(mainClass.getName());
        for (Iterator programArguments = args.iterator(); programArguments.hasNext();) {
            String programArgument = (String) programArguments.next();
            command.append(" ");
            command.append(CommandLine.quote(programArgument, false));
        }
        // The char array handed to CreateProcess must end in a NUL, and toCharArray adds none.
        command.append((char) 0);
        
        if (workingDir == null) {
            workingDir = new File(""); // same as the current process's one
        }
        
        final String workingDirectory = workingDir.getAbsolutePath();

        IKernel32.StartupInfo startInfo = new IKernel32.StartupInfo();
        startInfo.clear();
        // Win32 reads cb to learn the structure size, so it is set after clear() has zeroed every
        // field.
        startInfo.cb = startInfo.size();
        // The simple class name becomes the title that the new process is started with.
        startInfo.lpTitle = mainClass.getSimpleName();
        
        IKernel32.ProcessInformation procInfo = new IKernel32.ProcessInformation();
        procInfo.clear();
        
        // Only raw pointers reach CreateProcess, so the Java-side field values must be copied into
        // native memory by hand before the call.
        startInfo.write();
        procInfo.write();
        
        boolean success = false;
        try {
            success = KernelHolder.getKernel32().CreateProcess(null, command.toString().toCharArray(),
                                             null, null, false, creationFlags, null, workingDirectory,
                                                    startInfo.getPointer(), procInfo.getPointer());
        } catch (LastErrorException e) {
            ErrorLog.getInstance().logException(e);
        }

        return success;
    }

    protected boolean terminateProcess(int pid) {
        if (pid > 0) {
            final IKernel32 kernel32 = KernelHolder.getKernel32();
            // PROCESS_TERMINATE
            Pointer handle = kernel32.OpenProcess(1, false, pid);
            // A null handle means the pid could not be opened with terminate access, and that is
            // reported as false.
            if (handle != null) {
                // The killed process gets exit code 0. The handle is closed whether or not
                // termination succeeded.
                boolean result = kernel32.TerminateProcess(handle, 0);
                kernel32.CloseHandle(handle);
                return result;
            }
        }

        return false;
    }

    /**
     * Reads the exit code through a query handle, and only the still-active code counts as
     * running. A pid that cannot be opened counts as not running.
     */
    protected boolean checkProcessRunning(int pid) {
        if (pid > 0) {
            final IKernel32 kernel32 = KernelHolder.getKernel32();
            // PROCESS_QUERY_INFORMATION
            Pointer handle = kernel32.OpenProcess(1024, false, pid);
            if (handle != null) {
                IntByReference exitCode = new IntByReference();
                kernel32.GetExitCodeProcess(handle, exitCode.getPointer());
                // STILL_ACTIVE exit code
                final int stillActive = 259;
                boolean running = exitCode.getValue() == stillActive; 
                kernel32.CloseHandle(handle);
                return running;
            }
        }
        return false;
    }

    /**
     * Environment.configureTemporaryDirectory calls these hooks on the directories it creates, so
     * on Windows those keep their default permissions.
     */
    public void setWritable(boolean writable, File... files) {
        // nothing
    }

    public void setReadable(boolean readable, File... files) {
        // nothing
    }

    public void deleteFiles(File... files) {
        // nothing
    }

    /**
     * getJavaBinaryPath appends this to java.home and bin.
     */
    protected String getJavaExecutableName() {
        return "java.exe";
    }

}
