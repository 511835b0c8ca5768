/*
 * Base for operating-system services. createPlatform picks a Windows or POSIX subclass, which
 * supplies the data directories, the Java executable name, process termination and liveness
 * checks, and file permission hooks. On top of those, this class resolves the system and user
 * directories, honouring a static override or a system property. From them it derives the
 * versioned, configuration and registration key locations. It also prepares a writable temporary
 * directory and the JNA boot library path, starts child JVMs through ProcessBuilder and reads this
 * process's pid. The directory overrides are static, so all instances share them under the class
 * lock.
 */
package org.tmatesoft.translator.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.command.PathList;
import org.tmatesoft.translator.process.platform.ExecProcessManager;
import org.tmatesoft.translator.process.platform.NativeProcessManager;
import org.tmatesoft.translator.process.win32.WindowsPlatform;

public abstract class Environment {
    
    /**
     * Read once from SVNKit's OS flags when the class loads.
     */
    public static final boolean IS_WINDOWS = SVNFileUtil.isWindows;
    public static final boolean IS_OS2 = SVNFileUtil.isOS2;
    public static final boolean IS_MAC = SVNFileUtil.isOSX;
    public static final boolean IS_BSD = SVNFileUtil.isBSD;
    public static boolean IS_LINUX = SVNFileUtil.isLinux;
    public static final boolean IS_SOLARIS = SVNFileUtil.isSolaris;
    public static final boolean IS_OPENVMS = SVNFileUtil.isOpenVMS;

    public static final String USE_JNA_PLATFORM_PROPERTY = "subgit.useJnaPlatform";
    public static final String SYSTEM_PATH_PROPERTY = "subgit.systemPath";
    public static final String USER_PATH_PROPERTY = "subgit.userPath";
    
    /**
     * Appended to the resolved system or user directory by the get*VersionDirectory methods,
     * giving for example <system dir>/v1.
     */
    public static final String DATA_VERSION = "v1";
    
    /**
     * Overrides set through setSystemDirectory and setUserDirectory. While they are null, the
     * directory is recomputed on every get call.
     */
    public static File systemDirectory;
    public static File userDirectory;
    
    private boolean quiet;
    
    /**
     * A directory set through setSystemDirectory wins. Otherwise the subgit.systemPath property is
     * used, defaulting to the platform's system data directory. The result is not cached, and with
     * a null environment each call creates a new platform.
     */
    public static synchronized File getSystemDirectory(Environment environment) {
        final File directory;
        if (systemDirectory != null) {
            directory = systemDirectory;
        } else {
            if (environment == null) {
                environment = createPlatform();
            }
            final File systemDataDirectory = environment.getSystemDataDirectory(); 
            final String systemPath = System.getProperty(SYSTEM_PATH_PROPERTY, systemDataDirectory.getAbsolutePath());
            if (systemPath == null) {
                directory = systemDataDirectory;
            } else {
                directory = new File(systemPath);
            }
        }
        
        return directory;
    }

    public static synchronized void setSystemDirectory(File directory) {
        systemDirectory = directory;
    }

    /**
     * Resolves like getSystemDirectory, using setUserDirectory, the subgit.userPath property and
     * the platform's user data directory.
     */
    public static synchronized File getUserDirectory(Environment environment) {
        final File directory;
        if (userDirectory != null) {
            directory = userDirectory;
        } else {
            if (environment == null) {
                environment = createPlatform();
            }
            final File userDataDirectory = environment.getUserDataDirectory(); 
            final String userPath = System.getProperty(USER_PATH_PROPERTY, userDataDirectory.getAbsolutePath());
            if (userPath == null) {
                directory = userDataDirectory;
            } else {
                directory = new File(userPath);
            }
        }
        
        return directory;
    }

    public static synchronized void setUserDirectory(File directory) {
        userDirectory = directory;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }
    
    protected boolean isQuiet() {
        return quiet;
    }
    
    /**
     * Keeps java.io.tmpdir when it passes isWritableTempDirectory, and otherwise points it at
     * jnaTempDirectory. Then it ensures the chosen directory and its jna subdirectory exist, adds
     * libraryDirectory to the JNA boot path, and ends with the FileUtils writability check. The
     * permission hooks run only on directories this call actually creates.
     */
    public void configureTemporaryDirectory(File jnaTempDirectory, File libraryDirectory) throws FormattedException {
        String tempPath = jnaTempDirectory.getAbsolutePath();
        String before = System.getProperty("java.io.tmpdir");
        boolean beforeWritable = isWritableTempDirectory(before);
        
        File tempDirectory;
        
        if (beforeWritable) {
            // keep the existing temporary directory
            tempDirectory = new File(before).getAbsoluteFile();
        } else {
            System.setProperty("java.io.tmpdir", tempPath);
            tempDirectory = jnaTempDirectory.getAbsoluteFile();

            ErrorLog.getInstance().logFormatted("Set temporary directory: %s", tempPath);
        }
        
        // mkdirs runs only when the directory is missing. Logging and the permission hook follow
        // only when it really created something.
        if (!tempDirectory.isDirectory() && tempDirectory.mkdirs()) {
            ErrorLog.getInstance().logFormatted("Created temporary directory: %s", tempPath);
            
            if (beforeWritable) {
                setReadable(false, tempDirectory);
            } else {
                setWritable(false, tempDirectory);
            }
        }
        
        // JNA reads these properties when it first loads its native dispatch library, so they have
        // no effect once that load has happened.
        setJnaBootLibraryPath(libraryDirectory);
        
        // the jna subdirectory is created in both cases
        
        File jnaTempDir = new File(tempDirectory, "jna");
        if (jnaTempDir.mkdirs()) {
            ErrorLog.getInstance().logFormatted("Created JNA directory: %s", jnaTempDir);
            
            if (beforeWritable) {
                setReadable(false, jnaTempDir);
            } else {
                setWritable(false, jnaTempDir);
            }
        }
        
        FileUtils.checkTempDirectoryWritable();
    }
    
    /**
     * A null path counts as unusable.
     */
    private boolean isWritableTempDirectory(String path) {
        if (path == null) {
            return false;
        }
        
        // java.io.tmpdir must be writable
        
        File directory = new File(path).getAbsoluteFile();
        if (!directory.canWrite()) {
            return false;
        }
        
        // java.io.tmpdir/jna must be writable if it exists
        
        File jnaDirectory = new File(directory, "jna");
        if (jnaDirectory.exists() && !jnaDirectory.canWrite()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Appends rather than replaces. An existing path /opt/a and a library directory /opt/b give
     * /opt/a:/opt/b on POSIX, or a ';' separator on Windows. A null directory leaves both
     * properties untouched.
     */
    private void setJnaBootLibraryPath(File libraryDirectory) {
        if (libraryDirectory == null) {
            return;
        }
        
        String jnaBootLibraryPath = System.getProperty("jna.boot.library.path");
        if (jnaBootLibraryPath == null) {
            System.setProperty("jna.boot.library.path", libraryDirectory.getAbsolutePath());
        } else {
            System.setProperty("jna.boot.library.path", jnaBootLibraryPath + File.pathSeparator + libraryDirectory.getAbsolutePath());
        }
        System.setProperty("jna.boot.library.name", "jnidispatch");
    }
    
    /**
     * Windows always gets WindowsPlatform. Any other system is tagged OSX on a Mac and LINUX
     * otherwise. It gets NativeProcessManager only when subgit.useJnaPlatform is "true" (case
     * ignored, per Boolean.getBoolean), and ExecProcessManager otherwise.
     */
    public static Environment createPlatform() {
        if (IS_WINDOWS) {
            return new WindowsPlatform();
        } 
        
        OperatingSystem operatingSystem;
        if (IS_MAC) {
            operatingSystem = OperatingSystem.OSX;
        } else {
            // non-windows - posix
            operatingSystem = OperatingSystem.LINUX;
        }

        if (Boolean.getBoolean(USE_JNA_PLATFORM_PROPERTY)) {
            ErrorLog.getInstance().logInfo("Posix: JNA-based platform is chosen as directed by the system property.");
            return new NativeProcessManager(operatingSystem);
        }
        
        ErrorLog.getInstance().logInfo("Posix: Non-JNA platform is chosen.");
        return new ExecProcessManager(operatingSystem);
    }
    
    public abstract OperatingSystem getOperatingSystem();
    
    protected abstract File getSystemDataDirectory();
    protected abstract File getUserDataDirectory();

    /**
     * The same resolution as getSystemDirectory, with the data version appended.
     */
    public File getSystemVersionDirectory() {
        final File baseDirectory = getSystemDirectory(this);
        return new File(baseDirectory, DATA_VERSION);
    }
    
    public File getUserVersionDirectory() {
        final File baseDirectory = getUserDirectory(this);
        return baseDirectory == null ? null : new File(baseDirectory, DATA_VERSION);
    }
    
    /**
     * user.home is preferred over the HOME variable. The result is null only when both are unset.
     */
    public File getUserHome() {
        final String userHome = System.getProperty("user.home");
        if (userHome != null) {
            return new File(userHome).getAbsoluteFile();
        }
        
        // fall back to the HOME environment variable
        final String home = System.getenv("HOME");
        if (home != null) {
            return new File(home).getAbsoluteFile();
        }
        
        return null;
    }
    
    public String getUserName() {
        return System.getProperty("user.name", null);
    }
    
    /**
     * A dot-prefixed product name under the home directory, such as ~/.<name>, or null when there
     * is no home directory.
     */
    protected File getHomeDotDirectory() {
        final File home = getUserHome();
        if (home != null) {
            return new File(home, "." + ProductInfo.getInstance().getName());
        }
        return null;
    }

    /**
     * The configuration directory name from ProductInfo under the resolved system directory.
     * getDefaultKeyFile builds on it.
     */
    public File getSystemConfigDirectory() { 
        final File baseDirectory = getSystemDirectory(this);
        return new File(baseDirectory, ProductInfo.getInstance().getConfigDirectoryName());
    }
    
    public File getUserConfigDirectory() {
        final File baseDirectory = getUserDirectory(this);
        return baseDirectory == null ? null : new File(baseDirectory, ProductInfo.getInstance().getConfigDirectoryName());
    }

    /**
     * Registration key file in the user configuration directory; null when there is no user
     * directory.
     */
    public File getCustomKeyFile() {
        final File configDirectory = getUserConfigDirectory();
        return configDirectory == null ? null : new File(configDirectory, ProductInfo.getInstance().getRegistrationKeyName());
    }

    /**
     * Registration key file in the system configuration directory.
     */
    public File getDefaultKeyFile() {
        return new File(getSystemConfigDirectory(), ProductInfo.getInstance().getRegistrationKeyName());
    }

    /**
     * A file-scheme registration for the canonical path of <system dir>/v1.
     */
    public org.tmatesoft.translator.license.Registration getSystemNodeInfo() {
        return toCanonicalNode(getSystemVersionDirectory());
    }
    
    public org.tmatesoft.translator.license.Registration getUserNodeInfo() {
        return toCanonicalNode(getUserVersionDirectory());
    }
    
    /**
     * Canonical paths resolve links and '..', so different spellings of one directory give the
     * same registration path. If resolution fails with IOException, the absolute path is used
     * instead.
     */
    private org.tmatesoft.translator.license.Registration toCanonicalNode(File directory) {
        if (directory == null) {
            return null;
        }

        String path;
        try {
            path = directory.getCanonicalPath();
        } catch (IOException e) {
            path = directory.getAbsolutePath();
        }

        return new org.tmatesoft.translator.license.Registration(org.tmatesoft.translator.license.Registration.FILE_SCHEME, path);
    }

    public org.tmatesoft.translator.license.ReplicaResolver loadConfiguration(org.tmatesoft.translator.license.Registration node) throws TranslatorException {
        return org.tmatesoft.translator.license.ReplicaResolver.open(this, node);
    }

    /**
     * Runs a child JVM with stderr merged into stdout and copies its output on a separate
     * StreamPump thread for a fixed three seconds. Then it closes the pipe, destroys the child and
     * returns the captured bytes Base64-encoded. Output written after the wait is not captured. A
     * start failure is logged and gives the encoding of an empty capture.
     */
    public String runJavaAndCapture(File workingDir, List jvmOptions, Class mainClass, List args, String classPath) {
        List command = new ArrayList();
        command.add(getJavaBinaryPath());
        for (Iterator options = jvmOptions.iterator(); options.hasNext();) {
            String option = (String) options.next();
            command.add(option);
        }
        // Each item is a separate ProcessBuilder argument, so unlike the Windows command line
        // nothing needs quoting.
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass.getName());
        for (Iterator programArguments = args.iterator(); programArguments.hasNext();) {
            String programArgument = (String) programArguments.next();
            command.add(programArgument);
        }
        
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workingDir);
        builder.redirectErrorStream(true);
        
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        Process process = null;
        StreamPump pump = null;
        try {
            process = builder.start();
            if (process == null) {
                return null;
            }
            
            InputStream input = process.getInputStream();
            pump = new StreamPump(input, captured);
            new Thread(pump).start();
            Thread.sleep(3000);
        } catch (Throwable th) {
            ErrorLog.getInstance().logException(th);
        } finally {
            // The pump thread is never joined, so closing its input is the only stop signal it
            // receives.
            if (pump != null) {
                pump.closeInput();
            }
            try {
                captured.close();
            } catch (IOException e) {
                ErrorLog.getInstance().logException(e);
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable th) {
                    ErrorLog.getInstance().logException(th);
                }
            }
        }
        
        byte[] stdinAndStderr = captured.toByteArray();
        return FileUtils.encodeBase64(stdinAndStderr);
    }
    
    /**
     * Starts the child and returns true without waiting for it. Its output is never read; it is
     * discarded, so an early write of the child (such as a JVM warning) meets no closed pipe.
     */
    public boolean startJavaProcess(File workingDir, List jvmOptions, Class mainClass, List args, String classPath) {
        List command = new ArrayList();
        command.add(getJavaBinaryPath());
        for (Iterator options = jvmOptions.iterator(); options.hasNext();) {
            String option = (String) options.next();
            command.add(option);
        }
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass.getName());
        for (Iterator programArguments = args.iterator(); programArguments.hasNext();) {
            String programArgument = (String) programArguments.next();
            command.add(programArgument);
        }
        
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workingDir);
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);

        try {
            Process process = builder.start();
            if (process == null) {
                return false;
            }
            return true;
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
            return false;
        }
    }
    
    /**
     * Pids of zero or below return false here, so subclasses only ever see positive values.
     */
    public final boolean killProcess(int pid) {
        if (pid > 0) {
            return terminateProcess(pid);
        }
        
        return false;
    }

    protected abstract boolean terminateProcess(int pid);

    /**
     * As in killProcess, a non-positive pid reports false without asking the subclass.
     */
    public final boolean isProcessRunning(int pid) throws TranslatorException {
        if (pid > 0) {
            return checkProcessRunning(pid);
        }
        
        return false;
    }

    protected abstract boolean checkProcessRunning(int pid) throws TranslatorException;

    public String getClassPath() {
        return System.getProperty("java.class.path");
    }
    
    /**
     * Splits the java.class.path property into entries through PathList.
     */
    public PathList getClassPathEntries() {
        return PathList.ofPathString(getClassPath());
    }
    
    /**
     * Parses the process id from the runtime MXBean name ("pid@host").
     */
    public int getPid() {
        // For a name like 12345@host this returns 12345. A name without '@', with '@' first or
        // with a non-numeric prefix gives -1.
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        if (processName != null && processName.indexOf('@') > 0) {
            String pid = processName.substring(0, processName.indexOf('@'));
            try {
                return Integer.parseInt(pid);
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
        
        return -1;
    }

    /**
     * Subclass hooks that configureTemporaryDirectory applies to the directories it creates.
     */
    public abstract void setWritable(boolean writable, File... files);
    public abstract void setReadable(boolean readable, File... files);
    public abstract void deleteFiles(File... files);

    /**
     * Joins java.home, bin and the subclass's executable name with the platform separator, for
     * example <java.home>\bin\java.exe on Windows.
     */
    protected String getJavaBinaryPath() {
        StringBuffer java = new StringBuffer();
        java.append(System.getProperty("java.home"));
        java.append(File.separatorChar);
        java.append("bin");
        java.append(File.separatorChar);
        java.append(getJavaExecutableName());
        
        return java.toString();
    }

    protected abstract String getJavaExecutableName();

}
