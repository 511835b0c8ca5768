/*
 * Starts a background daemon for one Subversion repository: the command line is parsed into a
 * DaemonRequest, the repository's configuration is located and loaded, and logging and a temporary
 * directory are set up. It then binds a server socket on an OS-chosen port of the preferred local
 * address and describes itself with pid, port, address bytes and user name. Socket, time limit and
 * its own command registry are handed to a Daemon runnable on a non-daemon thread. The execute
 * path returns 0 as soon as that thread starts.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.DaemonTestCommand;
import org.tmatesoft.translator.daemon.FetchCommand;
import org.tmatesoft.translator.daemon.PostReceiveCommand;
import org.tmatesoft.translator.daemon.PreCommitCommand;
import org.tmatesoft.translator.daemon.PreReceiveCommand;
import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.daemon.ShutdownCommand;
import org.tmatesoft.translator.daemon.StartCommand;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.CommandApp;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ProcessRegistry;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitDaemon extends CommandApp {

  public static void main(String[] cmdline) {
    // The status from runSafely is ignored and exit is not called, so the JVM stays up while the
    // non-daemon thread started by launchDaemon keeps running.
    new SubGitDaemon().runSafely(cmdline);
  }

  public static final Option svnOption = Option.create("svn", null, true);
  public static final Option limitOption = Option.create("limit", null, true);

  /**
   * The complete option list that DaemonRequest.findOption searches.
   */
  static final List OPTIONS = Arrays.asList(new Option[]{svnOption, limitOption});

  /**
   * Accept timeout in milliseconds, five seconds, applied to the server socket.
   */
  public static final int SOCKET_TIMEOUT = 5000;

  /**
   * Commands the running daemon can serve; handed to the Daemon runnable rather than used for
   * parsing here.
   */
  private ProcessRegistry pipeline;

  @Override
  protected void init() {
    pipeline = new ProcessRegistry();
    pipeline.register(PreCommitCommand.createHookSpec());
    pipeline.register(PreReceiveCommand.createPreReceiveSpec());
    pipeline.register(PostReceiveCommand.getProcess());
    pipeline.register(DaemonTestCommand.getProcess());
    pipeline.register(StartCommand.getProcess());
    pipeline.register(ShutdownCommand.describe());
    pipeline.register(FetchCommand.createDescriptor());
  }

  @Override
  protected DaemonRequest parseCommand(CommandLine commandLine) throws TranslatorException {
    return new DaemonRequest(commandLine);
  }

  protected int runDaemon(DaemonRequest request) throws TranslatorException {
    getLog().setQuiet(!request.isConsole());
    File parentDir = request.getRepositoryDir();
    // Configuration is located and loaded before logging is set up, so the file logger can be
    // placed under params.getSourceDir().
    Configuration config = RepositoryLocator.locate(parentDir);
    RepositoryConfig params = ConfigLoader.load(config);
    String logPrefix = "daemon";
    Level consoleLevel = request.isDebug() ? Level.ALL : null;
    Level fileLevel = Level.ALL;
    // Console logging is at ALL only in debug mode; the file logger writes at ALL into the source
    // directory of the loaded configuration.
    ErrorLog.initConsoleLogger("daemon", consoleLevel);
    ErrorLog.initFileLogger(logPrefix, params.getSourceDir(), fileLevel, true, true);

    // Fetched after both init calls so that output goes to the loggers just configured.
    ErrorLog log = ErrorLog.getInstance();
    log.logSystemProperties();

    // The command file is resolved against the repository directory given with svn.
    getLog().configureTemporaryDirectory(config.getTempDir(), params.getRepository().resolveCommandFile(parentDir));

    // The limit is computed at this point; without a limit option it is ten minutes from now.
    launchDaemon(params.getRepository(), request.getTimeLimit());
    return 0;
  }

  private void launchDaemon(SectionSettings settings, long timeLimit) throws TranslatorException {
    ErrorLog log = ErrorLog.getInstance();
    log.logInfo("Launching daemon.");
    ServerSocket server = openServerSocket();
    // Because the socket was bound to port 0, this is the port the OS picked.
    int port = server.getLocalPort();
    log.logFormatted("Daemon socket opened for port: %s.", Integer.valueOf(port));

    int daemonPid = getLog().getPid();
    log.logFormatted("Daemon process pid obtained: %s.", Integer.valueOf(daemonPid));

    File filter = settings.getExecutable();
    // Raw bytes of the bound address: four for IPv4 and sixteen for IPv6.
    byte[] hostName = server.getInetAddress().getAddress();
    DaemonInfo info = new DaemonInfo(daemonPid, port, hostName, getLog().getUserName());
    // Priority is taken as seconds and scaled to milliseconds, so 30 becomes 30000.
    long validityTimeout = settings.getPriority() * 1000;
    Daemon runnable = new Daemon(info, filter, server, timeLimit, validityTimeout, getContext(), pipeline);

    // The thread starts only when the info validates; otherwise launching fails with an error
    // naming the port.
    if (info.isValid()) {
      File dir = filter.getParentFile();
      log.logFormatted("Daemon (%s) at (%s).", info, dir);
      Thread thread = new Thread(runnable, getClass().getSimpleName());
      // A non-daemon thread keeps the JVM running after main returns.
      thread.setDaemon(false);
      thread.start();
    } else {
      throw TranslatorException.createFormatted("Cannot start daemon at port '%s'.", Integer.valueOf(port));
    }
  }

  @Override
  protected void reportParseFailure(Throwable error, CommandLine commandLine) {
    // The same format string and argument go to both the console and the log.
    String commandLine1 = "Failed to parse command line %s";
    getConsole().printError(commandLine1, commandLine);
    String errorMessage = ConsoleReporter.formatCauseChain(error);
    getConsole().printError(errorMessage);
    ErrorLog.getInstance().logThrowable(error, commandLine1, commandLine);
  }

  /**
   * Called for execution failures after the request was parsed, so its repository directory is
   * available for the message.
   */
  protected void reportDaemonError(Throwable error, DaemonRequest request) {
    String errorMessage = "Unexpected error occurred for daemon assigned to svn repository '%s'";
    getConsole().printError(errorMessage, request.getRepositoryDir());
    String errorChain = ConsoleReporter.formatCauseChain(error);
    getConsole().printError(errorChain);
    ErrorLog.getInstance().logThrowable(error, "Failed to run daemon");
  }

  private ServerSocket openServerSocket() throws TranslatorException {
    try {
      // The socket is created unbound so that address reuse and the timeout can be set before
      // bind; reuse must be set before binding to take effect.
      ServerSocket server = new ServerSocket();
      ErrorLog.getInstance().logInfo("Server socket instance created.");
      InetAddress address = findLocalAddress();
      ErrorLog.getInstance().logFormatted("Local loopback address found: %s.", address);
      // Port 0 asks the OS for any free port on that address.
      InetSocketAddress binding = new InetSocketAddress(address, 0);
      server.setReuseAddress(true);
      server.setSoTimeout(SOCKET_TIMEOUT);
      ErrorLog.getInstance().logFormatted("Trying to use a free port for address '%s'.",
          address.getHostAddress());
      server.bind(binding);
      return server;
    } catch (IOException e) {
      // Any I/O failure while configuring or binding is wrapped in a TranslatorException.
      throw TranslatorException.createFromCause(e);
    }
  }

  public static InetAddress findLocalAddress() throws TranslatorException {
    // Sorted by InetAddressComparator, so the first element is a loopback address when any exists,
    // with IPv4 ahead of IPv6 among them.
    Collection allAddresses = new TreeSet(new InetAddressComparator());
    Enumeration deviceAddresses = null;
    try {
      deviceAddresses = NetworkInterface.getNetworkInterfaces();
      ErrorLog.getInstance().logInfo("List of network interfaces obtained.");
    } catch (SocketException e) {
      throw TranslatorException.createFromCause(e);
    }
    // getNetworkInterfaces returns null when no interfaces are found; that case falls through to
    // the empty check.
    if (deviceAddresses != null) {
      while (deviceAddresses.hasMoreElements()) {
        NetworkInterface device = (NetworkInterface) deviceAddresses.nextElement();
        ErrorLog.getInstance().logFormatted("Network interface: %s", device);
        Enumeration intempAddresses = device.getInetAddresses();
        while (intempAddresses.hasMoreElements()) {
          InetAddress address = (InetAddress) intempAddresses.nextElement();
          ErrorLog.getInstance().logFormatted("Processing address: %s", address);
          allAddresses.add(address);
        }
      }
    }
    if (allAddresses.isEmpty()) {
      throw TranslatorException.createFormatted("Cannot locate local network address");
    } else {
      // Without loopback addresses, the first IPv4 address wins, then any other address by text
      // order.
      return (InetAddress) allAddresses.iterator().next();
    }
  }

  @Override
  protected void reportExecFailure(Throwable error, CommandDescriptor command) {
    reportDaemonError(error, (DaemonRequest) command);
  }

  @Override
  protected int execute(CommandDescriptor command) throws TranslatorException {
    return runDaemon((DaemonRequest) command);
  }

}
