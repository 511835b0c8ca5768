/*
 * Turns svn:ignore directory properties arriving through an SVN editor into .gitignore files in
 * the working tree. addDir records the directory being visited, and a later changeDirProperty for
 * svn:ignore rewrites that directory's .gitignore from the property's lines. A property change
 * therefore applies to the directory most recently passed to addDir.
 */
package app.repo.ops;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.tmatesoft.svn.core.SVNPropertyValue;

import app.bridge.fetch.NoOpEditor;
import app.soldevel.Check;
import app.soldevel.IoUtils;
import app.soldevel.RepoContext;
import app.errors.RepoException;

class GitignoreWriter extends NoOpEditor {
  private final RepoContext context;

  private String currentDir;

  public GitignoreWriter(RepoContext context) {
    this.context = context;
    currentDir = "";
  }

  @Override
  public void addDir(String path, String copyFromPath,
      long copyFromRevision) {
    currentDir = path;
  }

  /**
   * Creates the directory and an empty .gitignore when they are missing. It logs a warning and
   * writes nothing when the path cannot be resolved or an existing entry has the wrong type.
   */
  @Override
  public void changeDirProperty(String name, SVNPropertyValue value)
      throws RepoException, IOException {
    if (!isIgnoreProperty(name, value)) {
      return;
    }
    File currentDirFile = resolveDir(currentDir);
    if (currentDirFile == null) {
      Check.getLogger().warn("Attempting to access to path " + currentDir + ", not creating .gitignore");
      return;
    }
    if (!currentDirFile.exists()) {
      IoUtils.ensureDirectory(currentDirFile);
    } else if (!currentDirFile.isDirectory()) {
      Check.getLogger().warn("Unable to overwrite " + currentDirFile + ": it is not a directory");
      return;
    }
    File ignoreFile = new File(currentDirFile, ".gitignore");
    if (!ignoreFile.exists()) {
      IoUtils.createEmptyFile(ignoreFile);
    } else if (!ignoreFile.isFile()) {
      Check.getLogger().warn("Unable to overwrite " + ignoreFile + ": it is not a file");
      return;
    }
    writeIgnoreFile(ignoreFile, value);
  }

  /**
   * Accepts only svn:ignore with a non-null string value, so binary values are skipped.
   */
  private boolean isIgnoreProperty(String name, SVNPropertyValue value) {
    if (!"svn:ignore".equals(name)) {
      return false;
    }
    if (value == null) {
      return false;
    }
    if (!value.isString()) {
      return false;
    }
    return true;
  }

  private File resolveDir(String svnRelativePath) {
    return context.getWorkingCopy().getWorkTreeFile(svnRelativePath);
  }

  private void writeIgnoreFile(File file, SVNPropertyValue value)
      throws IOException {
    // FileWriter is opened without append, so earlier patterns are replaced rather than added to.
    PrintWriter out = new PrintWriter(new FileWriter(file, false));
    try {
      writeIgnorePatterns(out, value);
    } finally {
      IoUtils.closeQuietly(out);
    }
  }

  private void writeIgnorePatterns(PrintWriter out, SVNPropertyValue value) {
    String valueString = value.getString();
    if (valueString == null || valueString.length() == 0) {
      return;
    }
    String[] split = valueString.split("\n");
    for (int i = 0; i < split.length; ++i) {
      String t = split[i].trim();
      if (t.length() == 0) {
        continue;
      }
      // patterns are anchored to the directory that carries the property
      out.print('/');
      out.println(t);
    }
  }
}
