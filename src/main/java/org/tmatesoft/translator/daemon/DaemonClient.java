/*
 * Sends commands to a local daemon process over a TCP socket and starts that daemon when none is
 * reachable. The daemon's pid, port, address and user are read from a pid file, and each
 * connection first reads one version packet before the real exchange. openConnection holds a lock
 * on the pid file while it checks liveness, launches the daemon if needed and opens the socket.
 * execute passes MESSAGE packets to a sink until a final packet arrives, and checkResponse turns a
 * non-OK status into an exception. shutdown and test use the same pid file to ask the daemon to
 * exit or to kill it.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.command.PathList;
import org.tmatesoft.translator.command.StageListener;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.FileLocker;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketSink;
import org.tmatesoft.translator.protocol.SocketConnection;
import org.tmatesoft.translator.protocol.Status;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.FormattedException;

/**
 * {@code DaemonClient} sends client commands to the daemon, launching
 * the daemon process when it is not running.
 *
 */
public class DaemonClient {

    /**
     * Used as the socket read timeout; for java.net.Socket a value of 0 means reads block with no
     * time limit.
     */
    private static final int ZERO = 0;

    /**
     * Connect timeout in milliseconds for each socket connect.
     */
    private static final int CONNECT_TIMEOUT = 1000;
    /**
     * 10 * 60 * 1000 = 600000 ms; launchDaemon uses it when the timeout it gets is zero or
     * negative.
     */
    public static final int LAUNCH_TIMEOUT = 10 * 60 * 1000;

    /**
     * Used when the constructor gets a null client name; the name appears in checkResponse error
     * messages.
     */
    public static final String DEFAULT_CLIENT_NAME = "client";

    private static final String START_COMMAND = "start";
    private static final String SHUTDOWN_COMMAND = "shutdown";

    private static final String FETCH_COMMAND = "fetch";
    private static final String TEST_COMMAND = "test";

    private final String clientName;
    private final RepositoryConfig settings;
    private final Environment registry;
    private final Configuration location;
    /**
     * Never null after construction; its checkCancelled is called before blocking steps so a
     * cancelled command stops between them.
     */
    private CommandContext timeouts;
    /**
     * Created lazily by getPidFile from the configured executable.
     */
    private PidFile pidFile;

    /**
     * Absolute path with the platform separator swapped for '/'; on Windows, C:\work\repo becomes
     * C:/work/repo.
     */
    public static String toUnixPath(File filePath) {
        return filePath.getAbsolutePath().replace(File.separatorChar, '/');
    }

    /**
     * Finds the repository configuration for the working directory and loads its settings; the
     * client gets CommandContext.NONE, so it carries no cancellation context of its own.
     */
    public static DaemonClient connect(File workingDirectory, Environment registry, String clientName) throws ConfigException {
        Configuration location = RepositoryLocator.locate(workingDirectory);
        return new DaemonClient(ConfigLoader.load(location), location, registry, CommandContext.NONE, clientName);
    }

    public DaemonClient(RepositoryConfig settings, Configuration location, Environment registry, CommandContext timeouts, String clientName) {
        this.settings = settings;
        this.registry = registry;
        this.location = location;
        this.timeouts = timeouts == null ? CommandContext.NONE : timeouts;
        this.clientName = clientName == null ? DEFAULT_CLIENT_NAME : clientName;
    }

    /**
     * Sends "start <working dir>" through execute, which may launch the daemon first, and throws
     * unless the daemon answers OK.
     */
    public void startDaemon() throws TranslatorException {
        Packet request = buildStartRequest();
        checkResponse(request, execute(request, null));
    }

    /**
     * Returns true when no daemon is running, when it accepts the shutdown or when it is killed.
     * Returns false when it reports an error or the kill fails. Throws when it stays busy past
     * shutdownTimeout and startStop is false. onFinish is always called once before returning.
     */
    public boolean shutdown(boolean startStop, long shutdownTimeout, StageListener listener) throws TranslatorException {
        if (listener == null) {
            listener = StageListener.EMPTY;
        }

        listener.announceShutdown();

        DaemonInfo descriptor = readDaemonInfo();
        long shutdownStartTime = 0;

        // A valid descriptor whose process is gone is a stale pid file: it is deleted and
        // descriptor set to null, so the request loop is skipped.
        if (descriptor.isValid()) {
            if (!isAlive(descriptor)) {
                listener.reportNotRunning(descriptor.getPid());
                getPidFile().deletePidFile();
                descriptor = null;
            }
        } else {
            // -1 stands for "no pid known" when the pid file gave no valid descriptor.
            listener.reportNotRunning(-1);
        }

        if (descriptor != null && descriptor.isValid()) {
            shutdownStartTime = System.currentTimeMillis();
            // The wait between busy replies starts at 1 s and grows by 1 s per WARNING up to 5 s:
            // 1, 2, 3, 4, 5, 5, ... seconds.
            long sleepTime = 1000;
            int pid = descriptor.getPid();

            Packet request = Packet.build(SHUTDOWN_COMMAND, null);

            try {
                // Every attempt opens a fresh connection and closes it in the inner finally, so
                // each retry resends the shutdown packet from scratch.
                while (true) {
                    getTimeouts().checkCancelled();
                    SocketConnection connection = openSocket(descriptor, ZERO);

                    try {
                        // The version packet must be consumed first, or the next receive would
                        // return it instead of the shutdown reply.
                        ProductInfo daemonVersion = readVersion(connection);
                        if (daemonVersion != null) {
                            ErrorLog.getInstance().logFormatted("Daemon version is '%s-%s'.", daemonVersion.getVersion(), daemonVersion.getBuildNumber());
                        }
                        getTimeouts().checkCancelled();
                        connection.send(request);

                        listener.reportShutdownRequest(pid);

                        Packet response = connection.receive();
                        // WARNING means the daemon is busy and will not exit yet. A
                        // shutdownTimeout of zero or less waits without limit; with 30000, the
                        // first WARNING after more than 30 s of elapsed time ends the wait.
                        if (response != null && response.getStatus() == Status.WARNING) {
                            long totalSleepTime = System.currentTimeMillis() - shutdownStartTime;
                            if (shutdownTimeout > 0 && totalSleepTime > shutdownTimeout) {
                                listener.reportTimeout(pid);

                                if (startStop) {
                                    return stopDaemon(descriptor, listener);
                                } else {
                                    throw ConfigurationException.createFormatted("Timeout exceeded waiting for the daemon shutdown;\ndaemon is busy performing translation, try again later.");
                                }
                            }

                            listener.reportBusy(pid, sleepTime);

                            getTimeouts().checkCancelled();
                            try {
                                // An interrupt is ignored and the loop goes on.
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException ie) {
                            }

                            // Caps the growing delay at 5000 ms: the last increase takes 4000 to
                            // 5000.
                            if (sleepTime < 5000) {
                                sleepTime += 1000;
                            }
                        } else if (response != null && response.getStatus() == Status.OK) {
                            listener.reportExitRequested(pid);

                            return true;
                        } else {
                            if (startStop) {
                                return stopDaemon(descriptor, listener);
                            }

                            String reason = response == null ? "unknown error" : readErrorMessage(response);

                            listener.reportShutdownError(pid, ConfigurationException.createFormatted("Error occurred when trying to shutdown daemon: %s.", reason));

                            return false;
                        }
                    } finally {
                        connection.close();
                    }
                }
            } finally {
                // Runs on every exit from the loop, including exceptions from checkCancelled or
                // the socket.
                listener.onFinish();
            }
        }

        // Reached only when there was no live daemon to ask.
        listener.onFinish();

        return true;
    }

    public void fetch() throws TranslatorException {
        Packet request = buildFetchRequest();
        checkResponse(request, execute(request, null));
    }

    /**
     * Same as fetch except the request carries the async option.
     */
    public void fetchAsync() throws TranslatorException {
        Packet request = buildAsyncFetchRequest();
        checkResponse(request, execute(request, null));
    }

    /**
     * Kills by pid through Environment and reports which outcome happened; returns whether the
     * kill succeeded.
     */
    private boolean stopDaemon(DaemonInfo descriptor, StageListener listener) {
        if (getRegistry().killProcess(descriptor.getPid())) {
            listener.reportKilled(descriptor.getPid());
            return true;
        }

        listener.reportKillFailed(descriptor.getPid());
        return false;
    }

    /**
     * The configured retry count is passed as openConnection's timeout, which launchDaemon reads
     * as milliseconds, with zero or less meaning LAUNCH_TIMEOUT. Returns the first packet that is
     * not MESSAGE, or null if receive gives null.
     */
    public Packet execute(Packet request, PacketSink sink) throws TranslatorException {
        SocketConnection connection = openConnection(getConfig().getRetryCount());
        try {
            getTimeouts().checkCancelled();
            connection.send(request);

            while (true) {
                getTimeouts().checkCancelled();
                Packet response = connection.receive();
                // MESSAGE packets are progress output; with a null sink they are read and dropped,
                // so the loop still reaches the final packet.
                if (response != null && response.getStatus() == Status.MESSAGE) {
                    if (sink != null) {
                        sink.accept(response);
                    }
                } else {
                    return response;
                }
            }
        } finally {
            connection.close();
        }
    }

    /**
     * OK passes silently. WARNING and ERROR throw with the text from the packet, SKIP means the
     * daemon refused this request type, and any other status is reported as unknown. A null
     * response means the connection gave no reply.
     */
    public void checkResponse(Packet request, Packet response) throws TranslatorException {
        if (response == null) {
            throw TranslatorException.createFormatted("%s failed to read daemon response", getClientName());
        } else {
            if (response.getStatus() == Status.WARNING) {
                String message = readWarningMessage(response);
                throw new FormattedException(message);
            } else if (response.getStatus() == Status.ERROR) {
                String reason = readErrorMessage(response);
                throw TranslatorException.createFormatted(reason);
            } else if (response.getStatus() == Status.SKIP) {
                throw TranslatorException.createFormatted("'%s' packet sent by %s has been rejected by the daemon", request.getType(), getClientName());
            } else if (response.getStatus() != Status.OK) {
                throw TranslatorException.createFormatted("%s received packet of unknown type '%s'", getClientName(), response.getStatus());
            }
        }
    }

    /**
     * Opens a connection, launching the daemon if needed with the given timeout, and prints the
     * pid and port from the pid file. The finally block then kills that daemon, deletes the pid
     * file and prints the elapsed time, even when the test failed.
     */
    public void test(ConsoleReporter reporter, int timeout) throws TranslatorException {
        long start = System.currentTimeMillis();

        try {
            SocketConnection connection = openConnection(timeout);

            if (connection == null) {
                throw TranslatorException.createFormatted("Failed to open socket");
            }

            try {
                reporter.printLine("Opened connection:");

                DaemonInfo descriptor = readDaemonInfo();

                if (descriptor != null && descriptor.isValid()) {
                    reporter.printLine("pid  = %s", descriptor.getPid());
                    reporter.printLine("port = %s", descriptor.getPort());
                } else {
                    throw TranslatorException.createFormatted("Failed to read pid file");
                }
            } finally {
                connection.close();
            }
        } finally {
            // Cleanup failures are logged rather than thrown, so they do not replace an exception
            // already leaving the try block.
            try {
                DaemonInfo descriptor = readDaemonInfo();
                if (!descriptor.isValid()) {
                    ErrorLog.getInstance().logFormatted("Daemon generated invalid descriptor %s", descriptor);
                }

                if (descriptor.isValid()) {
                    getRegistry().killProcess(descriptor.getPid());
                }
            } catch (TranslatorException e) {
                ErrorLog.getInstance().logException(e);
            }
            getPidFile().deletePidFile();
            long total = System.currentTimeMillis() - start;
            reporter.printLine("Total test time: %s milliseconds", total);
        }
    }

    /**
     * Produces the packet for "start" followed by the working directory in '/' form.
     */
    private Packet buildStartRequest() throws TranslatorException {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(START_COMMAND);
        builder.addArgument(toUnixPath(getWorkingDirectory()));

        return Packet.fromMessage(builder.build());
    }

    private Packet buildFetchRequest() throws TranslatorException {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(FETCH_COMMAND);
        builder.addArgument(toUnixPath(getWorkingDirectory()));

        return Packet.fromMessage(builder.build());
    }

    private Packet buildAsyncFetchRequest() throws TranslatorException {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(FETCH_COMMAND);
        builder.addArgument(toUnixPath(getWorkingDirectory()));

        builder.addOption(FetchCommand.ASYNC_OPTION);

        return Packet.fromMessage(builder.build());
    }

    /**
     * Wraps the IOException from connect or address parsing in a TranslatorException.
     */
    private SocketConnection openSocket(DaemonInfo descriptor, int soTimeout) throws TranslatorException {
        try {
            Socket socket = createSocket(descriptor.getPort(), descriptor.getAddress(), CONNECT_TIMEOUT, soTimeout);
            return new SocketConnection(socket);
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * The pid file lock is held while the pid file is checked, the daemon launched and the socket
     * opened, so two clients cannot both find no daemon and both launch one. The lock is released
     * in finally on every path, and the returned connection stays open for the caller.
     */
    private SocketConnection openConnection(int timeout) throws TranslatorException {
        FileLocker lock = null;
        try {
            lock = getPidFile().acquireLock();

            DaemonInfo descriptor = readDaemonInfo();

            // A valid descriptor for a dead process is a stale pid file; deleting it and clearing
            // descriptor forces a launch below.
            if (descriptor.isValid() && !isAlive(descriptor)) {
                getPidFile().deletePidFile();
                descriptor = null;
            }

            if (descriptor == null || !descriptor.isValid()) {
                descriptor = launchDaemon(timeout);
            }

            if (descriptor.isValid()) {
                getTimeouts().checkCancelled();

                try {
                    SocketConnection connection = openSocket(descriptor, ZERO);

                    // Reads the version packet the daemon sends first, so the caller's next
                    // receive gets the reply to its own request.
                    ProductInfo daemonVersion = readVersion(connection);
                    if (daemonVersion != null) {
                        ErrorLog.getInstance().logFormatted("Daemon version is '%s-%s'.", daemonVersion.getVersion(), daemonVersion.getBuildNumber());
                    }

                    return connection;
                } catch (TranslatorException te) {
                    throw TranslatorException.wrap(te, "Failed to open connection to the daemon '%s'.", descriptor);
                }
            }

            // Reached when launchDaemon returned an invalid descriptor.
            throw TranslatorException.createFormatted("Failed to open connection to the daemon '%s'.", descriptor);
        } finally {
            ErrorLog.getInstance().logFormatted("About to release lock: %s", lock);
            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * A running pid means alive. If the daemon was recorded under the current user, a missing
     * process is taken as dead. Otherwise liveness is tested over the socket: reading the version
     * packet and sending a test packet without error counts as alive, and any TranslatorException
     * counts as dead.
     */
    private boolean isAlive(DaemonInfo descriptor) throws TranslatorException {
        if (getRegistry().isProcessRunning(descriptor.getPid())) {
            return true;
        }

        String userName = descriptor.getUser();

        if (userName != null && userName.equals(getRegistry().getUserName())) {
            ErrorLog.getInstance().logFormatted("Daemon was launched on behalf of current user: %s", userName);
            return false;
        }

        SocketConnection connection = null;
        try {
            connection = openSocket(descriptor, ZERO);
            if (connection != null) {
                readVersion(connection);
                sendTestPacket(connection);

                return true;
            }
        } catch (TranslatorException te) {
            ErrorLog.getInstance().logThrowable(te, "Failed to open connection to daemon: %s", descriptor);
        } finally {
            if (connection != null) {
                try {
                    // A failure while closing is logged so it cannot replace the result already
                    // decided.
                    connection.close();
                } catch (Throwable th) {
                    ErrorLog.getInstance().logException(th);
                }
            }
        }

        return false;
    }

    /**
     * Sends a "test" packet to the daemon.
     */
    private void sendTestPacket(SocketConnection connection) throws TranslatorException {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(TEST_COMMAND);

        connection.send(Packet.fromMessage(builder.build()));
    }

    /**
     * The read timeout is set before connect; address holds the raw IP bytes from the pid file and
     * connectTimeout is in milliseconds.
     */
    private Socket createSocket(int port, byte[] address, int connectTimeout, int soTimeout) throws IOException {
        Socket socket = new Socket();
        socket.setSoTimeout(soTimeout);
        socket.setReuseAddress(true);
        socket.connect(new InetSocketAddress(InetAddress.getByAddress(address), port), connectTimeout);
        return socket;
    }

    /**
     * Parses the next packet as product info; callers check for null before logging it.
     */
    private ProductInfo readVersion(SocketConnection connection) throws TranslatorException {
        return ProductInfo.fromPacket(connection.receive());
    }

    /**
     * Deletes any old pid file so waitForDaemonInfo can only see the new daemon's data. The
     * deadline is passed to the daemon and also bounds the wait: with timeout 0 it becomes 600000
     * ms, so the deadline is now + 600000.
     */
    private DaemonInfo launchDaemon(int timeout) throws TranslatorException {
        getTimeouts().checkCancelled();
        getPidFile().deletePidFile();

        File workingDirectory = getWorkingDirectory();
        String classPath = buildClasspath();

        if (timeout <= 0) {
            timeout = LAUNCH_TIMEOUT;
        }

        long expireTime = System.currentTimeMillis() + timeout;

        CommandLineBuilder builder = new CommandLineBuilder();
        builder.addOptionWithValue(SubGitDaemon.svnOption, getWorkingDirectory().getAbsolutePath());
        builder.addOptionWithValue(SubGitDaemon.limitOption, String.valueOf(expireTime));

        CommandLine arguments = builder.build();

        List<String> fixedJavaOptions = new ArrayList<String>();

        for (String option : (List<String>) getConfig().getJvmOptions()) {
            // JVM options given without a leading dash become system properties: "foo=bar" becomes
            // "-Dfoo=bar", while "-Xmx1g" stays as it is.
            if (!option.startsWith("-")) {
                option = "-D" + option;
            }
            fixedJavaOptions.add(option);
        }

        ErrorLog.getInstance().logFormatted("Launching daemon, classpath: %s\njava options: %s\nworking directory: %s\nlaunch timeout: %s\narguments: %s", classPath, fixedJavaOptions, workingDirectory, timeout, arguments);

        // Starts a new JVM with SubGitDaemon as its main class in the working directory; a false
        // result stops the launch with an error.
        boolean launchResult = getRegistry().startJavaProcess(workingDirectory, fixedJavaOptions, SubGitDaemon.class, arguments.getFullArguments(), classPath);
        if (!launchResult) {
            throw TranslatorException.createFormatted("Failed to launch daemon process.");
        }

        getTimeouts().checkCancelled();

        // Blocks until the daemon writes its info to the pid file, the deadline passes or the
        // command is cancelled.
        return getPidFile().waitForDaemonInfo(expireTime, getTimeouts());
    }

    /**
     * Resolves the configured path list against the working directory and joins it into one
     * classpath string.
     */
    private String buildClasspath() {
        String classpath = getConfig().getJavaCommand();
        return PathList.ofBaseAndPath(getWorkingDirectory(), classpath).joinPaths();
    }

    private static String readErrorMessage(Packet errorPacket) {
        // Takes the value at index path {1, 0} of the packet; a blank string is turned into null.
        String message = errorPacket.getValue(new int[]{1, 0});
        if (message != null && message.trim().length() == 0) {
            // avoid blank messages
            message = null;
        }

        return message;
    }

    private static String readWarningMessage(Packet errorPacket) {
        String message = errorPacket.getValue(new int[]{1, 0});
        if (message != null && message.trim().length() == 0) {
            // avoid blank messages
            message = null;
        }

        return message;
    }

    private Environment getRegistry() {
        return registry;
    }

    private RepositoryConfig getSettings() {
        return settings;
    }

    private SectionSettings getConfig() {
        return getSettings().getRepository();
    }

    /**
     * Created on first use and reused after; the check is not synchronized.
     */
    private PidFile getPidFile() throws TranslatorException {
        if (pidFile == null) {
            pidFile = new PidFile(getConfig().getExecutable());
        }
        return pidFile;
    }

    /**
     * Every read is logged together with the pid file path.
     */
    private DaemonInfo readDaemonInfo() throws TranslatorException {
        DaemonInfo info = getPidFile().readDaemonInfo();
        ErrorLog.getInstance().logFormatted("Daemon info %s from file '%s'", info, getPidFile().getFile());
        return info;
    }

    private File getWorkingDirectory() {
        return getLocation().getWorkDir();
    }

    private Configuration getLocation() {
        return location;
    }

    private CommandContext getTimeouts() {
        return timeouts;
    }

    private String getClientName() {
        return clientName;
    }
}
