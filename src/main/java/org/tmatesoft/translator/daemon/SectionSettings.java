/*
 * Immutable settings for launching the daemon. The constructor copies every value once from a
 * DaemonConfigBuilder; executable and Java command pass through Check.requireNonNull, and JVM
 * options are kept as a read-only list. create loads a client configuration file, fills a builder
 * from it, and uses a fixed default option list when the configuration declares no JVM options.
 * resolveCommandFile turns the Java command into a file, anchored at a base directory when it is
 * relative.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.soldevel.Check;
import org.tmatesoft.translator.config.ClientConfig;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class SectionSettings {

    private static final String NOVERIFY_OPTION = "-noverify";
    private static final String CLIENT_OPTION = "-client";
    private static final String HEADLESS_OPTION = "-Djava.awt.headless=true";

    /**
     * Used only when the configuration lists no JVM options. The order shown is the order in which
     * they are added to the builder.
     */
    private static final List DEFAULT_OPTIONS = Arrays.asList(new String[] {
            NOVERIFY_OPTION, CLIENT_OPTION, HEADLESS_OPTION, RepositoryConfig.LOGGING_OPENS_FLAG });

    public static final int NO_ERROR = 0;
    public static final int UNSET = -1;

    private final File executable;
    private final String javaCommand;
    private final int priority;
    private final int retryCount;
    private final boolean keepAlive;
    private final List jvmOptions;

    SectionSettings(DaemonConfigBuilder builder) {
        this.executable = readExecutable(builder);
        this.javaCommand = readJavaCommand(builder);
        this.priority = readPriority(builder);
        this.retryCount = readRetryCount(builder);
        this.keepAlive = readKeepAlive(builder);
        this.jvmOptions = readOptions(builder);
    }

    private File readExecutable(DaemonConfigBuilder builder) {
        return Check.requireNonNull(builder.getExecutable());
    }

    private String readJavaCommand(DaemonConfigBuilder builder) {
        return Check.requireNonNull(builder.getJavaCommand());
    }

    private int readPriority(DaemonConfigBuilder builder) {
        return builder.getPriority();
    }

    private int readRetryCount(DaemonConfigBuilder builder) {
        return builder.getRetryCount();
    }

    private boolean readKeepAlive(DaemonConfigBuilder builder) {
        return builder.isKeepAlive();
    }

    /**
     * An empty builder list maps to the shared Collections.EMPTY_LIST. Otherwise this is an
     * unmodifiable view of the builder's own list, so later addJvmOption calls on that builder
     * show through here, while callers of getJvmOptions cannot modify it.
     */
    private List readOptions(DaemonConfigBuilder builder) {
        List jvmOptions = builder.getJvmOptions();
        return jvmOptions.isEmpty() ? Collections.EMPTY_LIST : Collections.unmodifiableList(jvmOptions);
    }

    public File getExecutable() {
        return executable;
    }

    public String getJavaCommand() {
        return javaCommand;
    }

    public File resolveCommandFile(File baseDir) {
        // A command that contains the path-list separator (':' on Unix-like systems, ';' on
        // Windows) yields null instead of a file.
        if (javaCommand.indexOf(File.pathSeparatorChar) >= 0) {
            return null;
        }

        // Example: the command "bin/java" with base "/opt/app" gives "/opt/app/bin/java"; the
        // absolute "/usr/bin/java" is returned as is.
        File commandFile = new File(javaCommand);
        if (!commandFile.isAbsolute()) {
            commandFile = new File(baseDir, javaCommand);
        }

        return commandFile;
    }

    public int getPriority() {
        return priority;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public List getJvmOptions() {
        return jvmOptions;
    }

    /**
     * Reads the configuration through ClientConfig.loadConfig and copies its values into a fresh
     * builder. Loading errors surface as TranslatorException.
     */
    public static SectionSettings create(ConfigFile configFile) throws TranslatorException {
        ClientConfig config = ClientConfig.loadConfig(configFile);

        DaemonConfigBuilder builder = new DaemonConfigBuilder();

        builder.setExecutable(config.getConfigDirOrCreate());
        builder.setJavaCommand(config.getCacheDirPath());
        builder.setPriority(config.getRetryLimit());
        builder.setRetryCount(config.getTimeoutMillis());
        builder.setKeepAlive(config.isStorePasswords());

        // Configured options replace the defaults entirely; they are not appended to them.
        List options = config.hasJvmOptions() ? config.getJvmOptions() : DEFAULT_OPTIONS;
        for (Iterator optionsIt = options.iterator(); optionsIt.hasNext();) {
            builder.addJvmOption((String) optionsIt.next());
        }

        // The builder's null checks on executable and Java command apply at this point.
        return builder.build();
    }

}
