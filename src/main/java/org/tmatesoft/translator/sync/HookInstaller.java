/*
 * Decides whether the bundled native hook binaries can be used on this platform, and writes them
 * and compares them with installed copies. install runs three checks in order: the configured
 * paths and options are ASCII, a resource exists for each hook name, and a test hook copied to a
 * temp directory exits with 0 when run against the repository; if any check fails it returns null.
 * The resource path ignores the hook name, so every accepted name maps to the same per-platform
 * binary.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import lib.core.util.exec.ProcessExecutor;
import app.errors.RepoException;
import app.soldevel.IoUtils;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.TranslatorException;

public class HookInstaller {

    public static HookInstaller install(OperatingSystem platform, File repoDir, Configuration config, RepositoryConfig repositoryConfig) throws TranslatorException {
        HookInstaller installer = new HookInstaller(platform);
        // A null repository config passes this check.
        if (hasNonAsciiPath(repoDir, repositoryConfig)) {
            ErrorLog.getInstance().logInfo("Some repository options or paths contain a non-ASCII character, C hooks are disabled");
            return null;
        }
        ErrorLog.getInstance().logInfo("Checking C hooks generator operability...");
        if (!installer.hasAllHooks()) {
            return null;
        }
        ErrorLog.getInstance().logInfo("The generator has all necessary hooks.");
        if (!installer.testHookWorks(repoDir, config)) {
            return null;
        }
        ErrorLog.getInstance().logInfo("Test hook works for the current platform.");
        return installer;
    }

    private static final String HOOKS_RESOURCE_PATH = "/org/tmatesoft/translator/repository/hooks";
    private static final String TEST_HOOK_NAME = "test";
    public static final String EXE_SUFFIX = ".exe";

    /**
     * The test hook is listed here, so hasAllHooks also requires its resource.
     */
    private static final String[] HOOK_NAMES = new String[]{"pre-commit", "pre-receive", "post-receive", TEST_HOOK_NAME};

    private final OperatingSystem platform;

    public HookInstaller(OperatingSystem platform) {
        this.platform = platform;
    }

    private boolean hasAllHooks() {
        for (String name : HOOK_NAMES) {
            if (!isHookSupported(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A name outside HOOK_NAMES gives false without any resource lookup; for a listed name the
     * result is whether the platform's hook resource is on the class path.
     */
    public boolean isHookSupported(String hookName) {
        for (String name : HOOK_NAMES) {
            if (name.equals(hookName)) {
                return hookExists(hookName, platform);
            }
        }
        return false;
    }

    /**
     * Creates a fresh directory under the configured temp dir, writes and runs the test hook, and
     * counts only exit code 0 as working; the finally block deletes the directory even when
     * writing or running throws.
     */
    private boolean testHookWorks(File repoDir, Configuration config) throws TranslatorException {
        File tmpDir = null;
        try {
            tmpDir = FileUtils.createTempDirectory(config.getTempDir());
            File testHook = new File(tmpDir, TEST_HOOK_NAME + hookSuffix(platform));
            writeHook(testHook, TEST_HOOK_NAME);
            int exitCode = runHook(testHook, repoDir);
            ErrorLog.getInstance().logFormatted("Test hook return code is %d", exitCode);
            return exitCode == 0;
        } finally {
            if (tmpDir != null) {
                SVNFileUtil.deleteAll(tmpDir, true);
            }
        }
    }

    /**
     * Copies the platform's hook binary to path and then marks it executable; a failed read or
     * write surfaces as TranslatorException.
     */
    public void writeHook(File path, String hookName) throws TranslatorException {
        byte[] bytes = loadHookResource(hookName);
        try {
            IoUtils.writeBytes(path, bytes);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
        SVNFileUtil.setExecutable(path, true);
    }

    /**
     * A null name, a missing file or an unsupported name gives false rather than an error;
     * otherwise the file counts as up to date only when its bytes equal the bundled resource byte
     * for byte.
     */
    public boolean isHookUpToDate(File path, String hookName) throws TranslatorException {
        if (hookName == null) {
            return false;
        }
        if (!path.isFile()) {
            return false;
        }
        if (!isHookSupported(hookName)) {
            return false;
        }
        byte[] existing;
        try {
            existing = IoUtils.readFileBytes(path);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
        byte[] actual = loadHookResource(hookName);
        return Arrays.equals(actual, existing);
    }

    /**
     * A missing resource throws here, whereas hookExists only reports it as false.
     */
    public byte[] loadHookResource(String name) throws TranslatorException {
        String resourcePath = hookResourcePath(name, platform);
        InputStream is = getClass().getResourceAsStream(resourcePath);
        if (is == null) {
            throw TranslatorException.createFormatted("Unable to generate test C hook: '%s' is not found among resources", resourcePath);
        }
        byte[] bytes = FileUtils.readFully(is);
        return bytes;
    }

    /**
     * Passes the repository path as the only argument and uses the repository as working
     * directory; a launch failure is logged and returned as exit code 1, which testHookWorks
     * treats as not working.
     */
    private int runHook(File hookFile, File repoDir) {
        List<String> argv = Arrays.asList(
                hookFile.getAbsolutePath(),
                repoDir.getAbsolutePath()
        );
        try {
            return ProcessExecutor.execute(argv, repoDir, null, null);
        } catch (RepoException e) {
            ErrorLog.getInstance().logException(e);
            return 1;
        }
    }

    private static String hookResourcePath(String name, OperatingSystem platform) {
        // On WINDOWS or CYGWIN the path ends in '/hook.exe', on other platforms in '/hook' with no
        // suffix.
        return HOOKS_RESOURCE_PATH + "/hooks-" + platformDirName(platform) + "/hook" + hookSuffix(platform);
    }

    private static String platformDirName(OperatingSystem platform) {
        // CYGWIN uses the Windows binaries, LINUX adds a 32 or 64 word-size suffix, and other
        // platforms use their own name.
        switch (platform) {
            case CYGWIN:
            case WINDOWS: {
                return OperatingSystem.WINDOWS.getPlatformName();
            }
            case LINUX: {
                // Any os.arch containing "64", such as amd64, selects 64; a missing property or
                // any other value falls back to 32.
                String os = System.getProperty("os.arch");
                boolean isx32;
                if (os != null && os.contains("64")) {
                    isx32 = false;
                } else {
                    isx32 = true;
                }
                return OperatingSystem.LINUX.getPlatformName() + (isx32 ? "32" : "64");
            }
            default: {
                return platform.getPlatformName();
            }
        }
    }

    public static String hookSuffix(OperatingSystem platform) {
        // The same suffix is used for resource names and for the hook files written to disk.
        return isWindows(platform) ? EXE_SUFFIX : "";
    }

    private static boolean isWindows(OperatingSystem platform) {
        return platform == OperatingSystem.WINDOWS || platform == OperatingSystem.CYGWIN;
    }

    private static boolean hookExists(String hookName, OperatingSystem platform) {
        String hookResourcePath = hookResourcePath(hookName, platform);
        return HookInstaller.class.getResource(hookResourcePath) != null;
    }

    /**
     * Checks the JVM options one by one, then the repository dir, the executable, the Java command
     * and the source and target dirs together.
     */
    private static boolean hasNonAsciiPath(File repoDir, RepositoryConfig repositoryConfig) {
        if (repositoryConfig == null) {
            return false;
        }
        SectionSettings settings = repositoryConfig.getRepository();
        File file = settings.getExecutable();
        String rootPath = settings.getJavaCommand();
        List<String> paths = settings.getJvmOptions();
        File dataDir = repositoryConfig.getSourceDir();
        File backupDir = repositoryConfig.getTargetDir();
        for (String path : paths) {
            if (containsNonAscii(path)) {
                return true;
            }
        }
        if (containsNonAscii(
                repoDir.getAbsolutePath(),
                file.getPath(),
                rootPath,
                dataDir.getPath(),
                backupDir.getPath())) {
            return true;
        }
        return false;
    }

    /**
     * Any char above 0x7F counts as non-ASCII and null strings are skipped, so ("abc", null, "é")
     * gives true at the third string.
     */
    private static boolean containsNonAscii(String... strings) {
        if (strings == null || strings.length == 0) {
            return false;
        }
        for (String string : strings) {
            if (string == null) {
                continue;
            }
            for (int i = 0, l = string.length(); i < l; i++) {
                char ch = string.charAt(i);
                if (ch > '\u007f') {
                    return true;
                }
            }
        }
        return false;
    }

}
