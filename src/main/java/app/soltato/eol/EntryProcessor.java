/*
 * Checks one index entry in two passes and reports the file to a FileCollector when the second
 * pass finds a difference. The first pass compares the work tree file with the index blob, both
 * normalized to LF, so any real content change ends the check with no report. If they match, the
 * blob is converted to the line ends that the text and eol attributes, core.eol or core.autocrlf
 * would produce on checkout, and compared byte for byte with the file on disk. A file therefore
 * lands in the result when only its line endings disagree with what the current attributes expect.
 */
package app.soltato.eol;

import app.attributes.AttributeState;
import app.soldevel.BranchResolver;
import eol.attributes.EolAttributeValue;
import app.soldevel.IoUtils;
import app.soldevel.RepoContext;
import app.repo.ops.FileSystemOps;
import app.repo.ops.ObjectRef;
import app.repo.ops.ProxySettings;
import app.errors.RepoException;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;

class EntryProcessor implements EntryHandler {

  private final ChangeReporter sink;

  /**
   * Reported files are appended to the caller's collection as File objects.
   */
  public EntryProcessor(Collection files) {
    this.sink = new FileCollector(files);
  }

  @Override
  public void handle(String path, FileMode fileMode, ObjectRef objectRef, Repository repository, WorkingTreeOptions coreConfig, FileSystemOps config, EolAttributes attributes) throws RepoException, IOException {
    processFile(path, fileMode, objectRef, repository, coreConfig, config, this.sink, attributes);
  }

  /**
   * Compare the index version of a file to the version in the work tree
   * ignoring line ends; if they match, compare them again using the
   * line-end settings (i.e. core.autocrlf) and the work tree
   * version of the .gitattributes.
   */
  private static void processFile(String path, FileMode fileMode, ObjectRef objectRef, Repository repository, WorkingTreeOptions coreConfig, FileSystemOps config, ChangeReporter sink, EolAttributes attributes) throws RepoException, IOException {
    File file = new File(repository.getWorkTree(), path);
    // Index entries with no regular file on disk, such as deleted paths or directories, are
    // skipped without a report.
    if (!file.exists() || !file.isFile()) {
      return;
    }
    // Only regular and executable blobs are compared; other modes, such as symlinks, are skipped.
    if (fileMode.equals(FileMode.EXECUTABLE_FILE) || fileMode.equals(FileMode.REGULAR_FILE)) {
      InputStream inputStream = BranchResolver.openBlobStream(repository, objectRef);
      // sameContent closes the blob stream itself, but if opening the work tree file throws first
      // it never does, so the finally still closes it here.
      try {
        // Only files that are equal once line ends are ignored go on to the strict comparison.
        if (EolChecker.sameContent(file, inputStream)) {
          reportIfDiffers(repository, coreConfig, config, file, sink, attributes, objectRef);
        }
      } finally {
        inputStream.close();
      }
    }
  }

  /**
   * Compare both versions using their binary contents and report the file if they differ.
   */
  private static void reportIfDiffers(Repository repository, WorkingTreeOptions coreConfig, FileSystemOps config, File file, ChangeReporter sink, EolAttributes attributes, ObjectRef objectRef) throws RepoException, IOException {
    // A file that has disappeared since the first pass starts out unequal and so is reported.
    boolean sameContent = file.exists() && file.isFile();
    if (sameContent) {

      BufferedInputStream fileInputStream = null;
      InputStream inputStream = null;
      try {
        fileInputStream = new BufferedInputStream(new FileInputStream(file));
        inputStream = openBlobForComparison(repository, coreConfig, config, attributes, objectRef);
        // Example: with text set and eol=crlf, the blob a\nb\n is read as a\r\nb\r\n; a work tree
        // file holding a\nb\n then differs and is reported.
        sameContent = EolChecker.streamsEqual(fileInputStream, inputStream);
      } finally {
        IoUtils.closeQuietly((Closeable) fileInputStream);
        IoUtils.closeQuietly((Closeable) inputStream);
      }
    }

    if (!sameContent) {
      sink.report(repository, coreConfig, config, file, attributes, objectRef);
    }
  }

  /**
   * Passes the arguments through in a different order.
   */
  private static InputStream openBlobForComparison(Repository repository, WorkingTreeOptions config, FileSystemOps fileSystemOps, EolAttributes attributeStack, ObjectRef objectRef) throws RepoException {
    return openBlobWithEntry(repository, objectRef, config, fileSystemOps, attributeStack);
  }

  private static InputStream openBlobWithEntry(Repository repository, ObjectRef objectRef, WorkingTreeOptions config, FileSystemOps fileSystemOps, EolAttributes attributeStack) throws RepoException {
    // Splits the collected attributes into the eol and text states.
    return openBlobByEol(repository, objectRef, attributeStack.getEol(), attributeStack.getText(), config, fileSystemOps);
  }

  /**
   * Implement vanilla Git core.autocrlf handling.
   */
  private static InputStream openBlobByEol(Repository repository, ObjectRef objectRef, AttributeState eol, AttributeState text, WorkingTreeOptions config, FileSystemOps fileSystemOps) throws RepoException {
    // Order of precedence: a set text attribute converts, an unset one means binary, auto converts
    // unless the blob is binary, and anything else falls through to core.autocrlf.
    if (text == AttributeState.SET) {
      // text set -> convert according to the eol settings
      return openBlobWithEolConfig(repository, objectRef, eol, config);
    } else if (text == AttributeState.UNSET) {
      // explicitly binary
      return openBlob(repository, objectRef);
    } else if (AttributeState.of("auto").equals(text)) {
      if (BranchResolver.isBinaryBlob(repository, objectRef)) {
        return openBlob(repository, objectRef);
      } else {
        return openBlobWithEolConfig(repository, objectRef, eol, config);
      }
    }

    // "Unspecified" auto text state -- use core.autocrlf setting
    CoreConfig.AutoCRLF autocrlf = getAutoCrlf(repository, config, fileSystemOps);

    // Only TRUE gets here, and it checks out as CRLF; FALSE and INPUT leave the blob bytes
    // unchanged.
    if (autocrlf != CoreConfig.AutoCRLF.FALSE && autocrlf != CoreConfig.AutoCRLF.INPUT) {
      return convertEol(openBlob(repository, objectRef), EolAttributeValue.CRLF);
    }
    return openBlob(repository, objectRef);
  }

  /**
   * When FileSystemOps is given, core.autocrlf is read as a boolean that defaults to false, so
   * this branch only ever yields TRUE or FALSE and never INPUT; otherwise the value comes from the
   * repository's WorkingTreeOptions.
   */
  private static CoreConfig.AutoCRLF getAutoCrlf(Repository repository, WorkingTreeOptions config, FileSystemOps fileSystemOps) throws RepoException {
    if (fileSystemOps != null) {
      File file = repository.getWorkTree();

      if (fileSystemOps.getConfigBoolean(RepoContext.openWorkingCopy(file, ProxySettings.DEFAULT, fileSystemOps), "core", "autocrlf", false)) {
        return CoreConfig.AutoCRLF.TRUE;
      } else {
        return CoreConfig.AutoCRLF.FALSE;
      }
    } else {
      return config.getAutoCRLF();
    }
  }

  private static InputStream openBlob(Repository repository, ObjectRef objectRef) throws RepoException {
    return BranchResolver.openBlobStream(repository, objectRef);
  }

  private static InputStream openBlobWithEolConfig(Repository repository, ObjectRef objectRef, AttributeState eol, WorkingTreeOptions config) throws RepoException {
    // Resolution order is the eol attribute, then core.eol, then LF; for example, eol unset with
    // no core.eol gives LF.
    EolAttributeValue entryEol = eolFromAttribute(eol);
    if (entryEol == null || entryEol == EolAttributeValue.UNDEF) {
      // A missing core.eol is passed on as null, and the next check covers that case.
      entryEol = parseEolName(repository.getConfig().getString("core", null, "eol"));
    }
    if (entryEol == null || entryEol == EolAttributeValue.UNDEF) {
      entryEol = EolAttributeValue.LF;
    }
    return convertEol(openBlob(repository, objectRef), entryEol);
  }

  /**
   * Any mode other than LF produces CRLF inside the converting stream.
   */
  private static InputStream convertEol(InputStream source, EolAttributeValue mode) {
    return new EolConvertingStream(source, mode);
  }

  private static EolAttributeValue parseEolName(String textString) {
    AttributeState text = textString == null ? null : AttributeState.of(textString);
    return EolAttributeValue.fromAttribute(text);
  }

  /**
   * Null or unset returns null so the caller falls back to core.eol, and set means LF; any other
   * value is mapped by EolAttributeValue.
   */
  private static EolAttributeValue eolFromAttribute(AttributeState eol) {
    if (eol == null || eol == AttributeState.UNSET) {
      return null;
    } else if (eol == AttributeState.SET) {
      // check-in as LF in the index => convert to LF in the worktree
      return EolAttributeValue.LF;
    }
    return EolAttributeValue.fromAttribute(eol);
  }
}
