/*
 * The pre-commit hook. It locates the repository from the first argument, sends the repository
 * path and transaction name to the daemon, and exits with 1 when the daemon sent any message.
 * ReportCheckingHook rejects the run when the error report has the Subversion side closed. After a
 * run that returns 0, it refreshes the post-commit message file. That file holds the license
 * message when translation proceeds, a repository warning when it doesn't, and is deleted when
 * there is no text. Failures in this refresh are only logged and never change the exit code.
 */
package org.tmatesoft.translator.hook;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitHook extends ReportCheckingHook {

  public static final String PRE_COMMIT = "pre-commit";
  static final Command OPTIONS = new OptionBuilder().setName(PRE_COMMIT).build();

  public static ProcessFactory createFactory() {
    return ReflectiveProcessFactory.of(OPTIONS, PreCommitArguments.class, PreCommitHook.class);
  }

  public PreCommitHook(DefaultProcessEnvironment environment, PreCommitArguments arguments) {
    super(environment, arguments);
  }

  @Override
  protected RepositoryLocator createRepository() throws TranslatorException {
    return RepositoryLocator.forPath(((PreCommitArguments) getSettings()).getRepositoryFile());
  }

  @Override
  protected int executeHook() throws TranslatorException {
    int code = super.executeHook();
    // The message is refreshed only after a run that returned 0.
    if (code == 0) {
      try {
        // Returns the report already cached during executeHook, or loads it if none was found
        // then.
        InstallationReport report = getErrorReport();
        updateCommitMessage(report);
      } catch (Throwable e) {
        ErrorLog.getInstance().logExceptionWithMessage(e, "Failed to update post-commit hook message");
      }
    }
    return code;
  }

  private void updateCommitMessage(InstallationReport report) throws SVNException, TranslatorException {
    String message;
    // shouldProceed is false only when a report exists, so the warning branch always has a report
    // to format.
    if (shouldProceed()) {
      message = getLicenseMessage();
    } else {
      message = report != null ? ConsoleReporter.formatRepositoryWarning(getRepositoryRoot(), report) : null;
    }
    applyMessage(message);
  }

  private void applyMessage(String message) throws SVNException, TranslatorException {
    // Blank text counts as empty, so a message of only spaces deletes the file instead of writing
    // it.
    if (message == null || "".equals(message.trim())) {
      deleteMessage();
    } else {
      writeMessage(message);
    }
  }

  private void deleteMessage() throws SVNException, TranslatorException {
    SVNFileUtil.deleteFile(getRepository().getPostCommitMessageFile());
  }

  private void writeMessage(String message) throws SVNException, TranslatorException {
    if (message == null || "".equals(message.trim())) {
      return;
    }
    File messageFile = getRepository().getPostCommitMessageFile();
    // The text is written in full to a unique temporary file in the same directory. The old file
    // is then deleted and the temporary file renamed into its place.
    File unique = SVNFileUtil.createUniqueFile(messageFile.getParentFile(), "message", "tmp", false);
    try {
      SVNFileUtil.writeToFile(unique, message, "UTF-8");
      SVNFileUtil.deleteFile(messageFile);
      SVNFileUtil.rename(unique, messageFile);
    } finally {
      try {
        // After a successful rename there is nothing left here to remove. A failure in this
        // cleanup is only logged, so it does not hide an earlier exception.
        SVNFileUtil.deleteFile(unique);
      } catch (SVNException e) {
        ErrorLog.getInstance().logException(e);
      }
    }
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected Packet createRequest() throws TranslatorException {
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommandName(PRE_COMMIT);
    builder.addArgument(DaemonClient.toUnixPath(((PreCommitArguments) getSettings()).getRepositoryFile()));
    builder.addArgument(((PreCommitArguments) getSettings()).getTransaction());
    return Packet.fromMessage(builder.build());
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected int getExitCode() {
    // A nonzero pre-commit exit makes Subversion reject the commit. It is returned only when the
    // daemon sent a message.
    return 1;
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected boolean checksErrorReport() {
    // True makes executeHook verify the report before and after the daemon call, and prints
    // progress lines for a SubgitLayout configuration.
    return true;
  }
}
