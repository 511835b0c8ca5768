/*
 * Collects the outcome of hook removal as a progress listener and prints a console summary.
 * onUpdated and onSkipped record each reported file's directory in one of two insertion-ordered
 * sets, and onFinish later prints one block for each set that is not empty. Each block's wording
 * depends on the command's purge flag. The repository configuration is located once, from the
 * command's repository path, and onSkip and onCancel print its info file. onEmpty, finish and
 * reportSyncEnd print fixed text, and the caller decides the order of all these calls.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.FileSource;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.ProductInfo;

public class HooksRemovalReport implements ProgressListener2 {

  private final ConsoleReporter output;
  private final PurgeCommand config;
  /**
   * Resolved once in the constructor from the command's repository path; only onSkip and onCancel
   * read it, to print its info file.
   */
  private final Configuration repository;

  /**
   * Directories reported through onSkipped. LinkedHashSet keeps first-seen order and drops
   * duplicates, so a repository reported twice is listed once.
   */
  private final Set alreadyRemoved;
  /**
   * Directories reported through onUpdated, with the same ordering and duplicate rules as
   * alreadyRemoved.
   */
  private final Set removed;

  public HooksRemovalReport(ConsoleReporter output, PurgeCommand config) {
    this.output = output;
    this.config = config;
    this.repository = RepositoryLocator.locate(config.getRepositoryPath());

    this.alreadyRemoved = new LinkedHashSet();
    this.removed = new LinkedHashSet();
  }

  public ConsoleReporter getOutput() {
    return output;
  }

  public PurgeCommand getConfig() {
    return config;
  }

  public Configuration getRepository() {
    return repository;
  }

  public void finish() {
    output.printVersion();
    output.printBlankLine();
  }

  public void onBegin() {
  }

  public void onUpdated(FileSource file) {
    // The directory is kept, not the file, so several files from one repository count as a single
    // entry. That count also picks singular or plural wording in onFinish.
    removed.add(file.getDir());
  }

  public void onSkipped(FileSource file) {
    alreadyRemoved.add(file.getDir());
  }

  public void onFinish() {
    final String name = ProductInfo.getInstance().getReadableName();

    // An empty set prints nothing, not even a blank line. Example: two distinct directories
    // recorded give the word "repositories", and one gives "repository".
    if (!removed.isEmpty()) {
      final String entity = removed.size() == 1 ? "repository" : "repositories";

      if (getConfig().isPurge()) {
        output.printLine("%s files and configuration options have been removed from Git %s:", name, entity);
      } else {
        output.printLine("%s hooks have been removed from Git %s:", name, entity);
      }

      for (Iterator i = removed.iterator(); i.hasNext();) {
        // The cast holds because only getDir() results are added. String.valueOf prints "null" for
        // a null directory instead of throwing.
        final File file = (File) i.next();
        output.printIndentedLine(String.valueOf(file));
      }

      output.printBlankLine();
    }

    if (!alreadyRemoved.isEmpty()) {
      final String entity = alreadyRemoved.size() == 1 ? "repository" : "repositories";

      if (getConfig().isPurge()) {
        output.printLine("%s files and configuration options have been already removed from Git %s:", name, entity);
      } else {
        output.printLine("%s hooks have been already removed from Git %s:", name, entity);
      }
      for (Iterator i = alreadyRemoved.iterator(); i.hasNext();) {
        final File file = (File) i.next();
        output.printIndentedLine(String.valueOf(file));
      }

      output.printBlankLine();
    }
  }

  public void onEmpty() {
    output.printLine("WARNING: Skipping Git repositories; configuration file is missing.");
    output.printBlankLine();
  }

  public void onSkip() {
    final String name = ProductInfo.getInstance().getReadableName();

    if (getConfig().isPurge()) {
      output.printLine("%s files and configuration options have been removed from Subversion repository:", name);
    } else {
      output.printLine("%s hooks have been removed from Subversion repository:", name);
    }

    // Points at the info file of the repository located in the constructor, not at any recorded
    // directory.
    output.printIndentedLine(String.valueOf(getRepository().getInfoFile()));
  }

  public void onCancel() {
    final String name = ProductInfo.getInstance().getReadableName();

    if (getConfig().isPurge()) {
      output.printLine("%s files and configuration options have been already removed from Subversion repository:", name);
    } else {
      output.printLine("%s hooks have been already removed from Subversion repository:", name);
    }

    output.printIndentedLine(String.valueOf(getRepository().getInfoFile()));
  }

  public void reportSyncEnd() {
    output.printBlankLine();
    output.printLine("Subversion and Git are no longer kept in sync.");
  }

}
