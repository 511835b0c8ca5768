/*
 * Keeps the svn:externals properties of a branch's directories in step with one externals file at
 * the branch root. A root scan reads that file, rebuilds the per-directory property values from
 * its entries and clears the dirty flag. onProperty and onRemove then change the per-path maps and
 * set the flag. A root checkout merges the current definitions into the list, drops stale ones,
 * and either writes a new blob or reuses the one read at scan. Deciding whether each external is a
 * file opens a repository session for every definition.
 */
package app.git.attributes;

import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.ExternalBuilder;
import app.soldevel.ExternalDefinition;
import app.soldevel.ExternalUrl;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.soldevel.SubmoduleList;
import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.tree.EditContext;
import app.repo.tree.MemoryNodeInfo;
import app.repo.ops.Branch;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.repo.ops.SvnUrl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Handles externals properties for a branch and allows to export
 * externals as a submodule description.
 */
public class ExternalsHandler extends PropertyHandler {

  // Property name for recording externals for git
  private static final String gitExternalsProp = "svngitkit:externals";

  /**
   * Name of the root-level file that holds the aggregated externals of the whole branch.
   */
  public static final String externalsFileName = ".gitsvnextmodules";


  /**
   * Gives repository access for resolving external URLs and checking their node kind.
   */
  private final CommitInfo repositoryAccess;
  private final RepoContext context;
  private final Branch branch;

  /**
   * Branch-relative directory path mapped to its svn:externals value. It is filled from the file
   * at scan time and then changed by onProperty and onRemove.
   */
  private final Map externalsByPath;
  // svngitkit:externals values by directory
  private final Map gitExternalsByPath;

  /**
   * Aggregated externals for directories that have changed during
   * scan or update. Null if there is no externals file and nothing changed.
   */
  private SubmoduleList externalsList;

  /**
   * Current externals file.
   */
  private ObjectRef externalsBlob;

  /**
   * True if the externals have changed since scan.
   */
  private boolean dirty;

  public ExternalsHandler(RepoContext context,
                          CommitInfo repositoryAccess,
                          Branch branch) {

    this.context = context;
    this.repositoryAccess = repositoryAccess;
    this.branch = branch;
    this.externalsByPath = new HashMap();
    this.gitExternalsByPath = new HashMap();
  }

  @Override
  public boolean handles(String prop) {
    // Claims only svn:externals, although onProperty also records svngitkit:externals when it is
    // called with that name.
    if ("svn:externals".equals(prop)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onCheckout(EditContext edit, String path) throws RepoException {
    // Only the branch root (empty path) is handled, because the externals file lives there.
    if (path.length() > 0) {
      return;
    }

    // The set passed on is every path that currently carries externals, not only the ones changed
    // since the scan.
    if (dirty) {
      Set paths = externalsByPath.keySet();
      // No file existed at scan time, so an empty list is started that definitions can be added
      // to.
      if (externalsList == null)
        externalsList = new SubmoduleList();

      applyExternals(paths);
      pruneStaleExternals(paths);
    }


    // Selects the externals file entry that the following getEntry and setEntry calls act on.
    edit.setName(externalsFileName);
    if (externalsList != null && !externalsList.isEmpty()) {
      final ObjectRef blob;

      // When nothing changed, the blob read at scan time is reused and the list is not serialised
      // again.
      if (dirty) {
        // Update externals blob
        byte[] data = externalsList.toBytes(context.getLineSeparator(), context.getSvnUrlMapper());
        blob = context.writeBlob(data);
      } else {
        blob = externalsBlob;
      }

      MemoryNodeInfo file = new MemoryNodeInfo(externalsFileName, true);
      file.setCommit(blob);
      edit.setEntry(file);
    } else {
      // An empty or absent list sets the file's entry to SubmoduleRecord.DEFAULT instead of
      // writing a blob.
      edit.setEntry(SubmoduleRecord.DEFAULT);
    }
  }

  /**
   * Attaches externals to the given path in proplist format.
   */
  @Override
  public Map getProperties(EditContext edit, String path) {
    // Return externals property value
    SVNPropertyValue value = (SVNPropertyValue) externalsByPath.get(path);
    if (value == null) {
      return SubmoduleRecord.NO_PROPERTIES;
    }

    // A new map is built per call, holding only the svn:externals key.
    Map map = new HashMap();
    map.put("svn:externals", value);
    return map;
  }

  @Override
  public void onScan(EditContext edit, String path, boolean recurse)
      throws RepoException {

    // Non-root paths go to onUpdate, which does nothing in this class.
    if (path.length() > 0) {
      onUpdate(edit, path);
      return;
    }

    // A root scan starts from empty maps, so values from an earlier scan do not carry over.
    externalsByPath.clear();
    gitExternalsByPath.clear();

    // Load existing externals file

    edit.setName(externalsFileName);
    SubmoduleRecord record = edit.getEntry();

    // Loads only a present file entry that has a blob; anything else starts with no externals.
    if (!record.isMissing() && record.getCommit() != null
        && record.getState() == NodeKind.FILE) {

      externalsBlob = Check.requireNonNull(record.getCommit());
      byte[] data = context.readBlob(externalsBlob);

      externalsList = new SubmoduleList();
      externalsList.parseBytes(data, context.getSvnUrlMapper());

      // Collect externals defined in the file

      List paths = new ArrayList();
      List externals = new ArrayList();
      for (Iterator iter = externalsList.iterator(); iter.hasNext(); ) {
        ExternalDefinition entry = (ExternalDefinition) iter.next();

        String owner = entry.getOwner();
        // Entries without an owner can't be tied to a directory and add no property value.
        if (owner == null)
          continue;

        paths.add(owner);
        externals.add(entry.toExternalString());
      }

      for (int i = 0; i < paths.size(); i++) {
        String path2 = (String) paths.get(i);
        SVNPropertyValue old = (SVNPropertyValue) externalsByPath.get(path2);
        String append = (String) externals.get(i);

        // Several definitions with the same owner are joined by newlines; two entries owned by
        // "lib" give "def1\ndef2" as that directory's value.
        String newValue = old == null ? append : old + "\n" + append;
        SVNPropertyValue value = SVNPropertyValue.create(newValue);

        externalsByPath.put(path2, value);
      }


      // Builds the same joined values again, this time into gitExternalsByPath.
      for (int i = 0; i < paths.size(); i++) {
        String path2 = (String) paths.get(i);
        SVNPropertyValue old = (SVNPropertyValue) gitExternalsByPath.get(path2);
        String append = (String) externals.get(i);

        String newValue = old == null ? append : old + "\n" + append;
        SVNPropertyValue value = SVNPropertyValue.create(newValue);

        gitExternalsByPath.put(path2, value);
      }

    } else {
      // No previous externals, begin new externals
      externalsBlob = null;
      externalsList = null;
    }

    // The file entry is reset after reading. Clearing dirty lets onCheckout reuse externalsBlob
    // unless property changes arrive.
    edit.setEntry(SubmoduleRecord.DEFAULT);
    dirty = false;

    onUpdate(edit, path);
  }

  @Override
  public void onProperty(EditContext edit,
                         String path,
                         String property,
                         SVNPropertyValue value) {
    if ("svn:externals".equals(property)) {
      if (value != null && value.isString()) {
        externalsByPath.put(path, value);
      } else {
        externalsByPath.remove(path);
      }
    } else if ("svngitkit:externals".equals(property)) {
      if (value != null && value.isString()) {
        gitExternalsByPath.put(path, value);
      } else {
        gitExternalsByPath.remove(path);
      }
    }

    // Any call sets dirty, including one for a property name that neither branch above matches.
    dirty = true;
  }

  @Override
  public void onUpdate(EditContext edit, String path) {
  }

  @Override
  public void onRemove(EditContext edit, String path) {
    // Removal goes through the iterator, which is how keys can be dropped during the loop without
    // a ConcurrentModificationException.
    for (Iterator iter = externalsByPath.keySet().iterator(); iter.hasNext(); ) {
      String key = (String) iter.next();

      if (PathUtils.isPathPrefix(key, path, false)) {
        iter.remove();

        dirty = true;
      }
    }

  }

  @Override
  public void onEntry(EditContext edit, String path) {
  }

  @Override
  public void onPrepare(EditContext edit, String path) {
  }

  @Override
  public InputStream filterContent(EditContext edit,
                                   String path,
                                   InputStream sourceStream) {
    return sourceStream;
  }

  @Override
  public void setEnabled(boolean enable) {
  }

  /**
   * Go through all externals definition and update
   * externalsList.
   *
   * @param paths all external paths that changed
   */
  private void applyExternals(Set paths) throws RepoException {
    for (Iterator iter = paths.iterator(); iter.hasNext(); ) {
      String path = (String) iter.next();
      SVNPropertyValue value = (SVNPropertyValue) externalsByPath.get(path);
      // Absent or binary values cannot be parsed as externals text and are skipped.
      if (value == null || value.isBinary())
        continue;

      SVNExternal[] defs = parseExternals(path, value);
      // A parse failure has already been logged by parseExternals; the whole path is then skipped.
      if (defs == null)
        continue;

      for (int i = 0; i < defs.length; i++) {
        SVNExternal external = defs[i];
        ExternalDefinition newEntry;
        try {
          // Parse definition
          newEntry = toExternalEntry(external, path);
        } catch (ConfigException e) {
          // A malformed definition is logged and skipped on its own, and the owner's other
          // definitions are still processed.
          Check.getLogger().warn("Malformed external \""
              + external.getRawValue() + "\" on \"" + path + "\" of branch \""
              + branch.getPath() + "\", skipping");
          continue;
        }

        // Select matching old entry
        ExternalDefinition oldEntry = null;
        // An old entry matches when both owner and path are equal; the first match wins.
        Iterator scan = externalsList.iterator();
        while (scan.hasNext()) {
          ExternalDefinition newEntry2 = (ExternalDefinition) scan.next();
          if (newEntry2.getOwner() != null) {
            if (newEntry2.getOwner().equals(newEntry.getOwner())
                && newEntry2.getPath().equals(newEntry.getPath())) {

              oldEntry = newEntry2;
              break;
            }
          }
        }

        if (oldEntry == null) {
          // Add new external
          externalsList.add(newEntry);
        } else {
          // Merge old and new data
          ExternalDefinition entry = mergeExternal(oldEntry, newEntry);
          externalsList.replace2(entry);
        }
      }
    }
  }

  private ExternalDefinition toExternalEntry(SVNExternal external, String path) throws RepoException {
    boolean asFile = isFileExternal(external, path);
    ExternalDefinition newEntry = ExternalDefinition.fromSvnExternal(path, external, asFile);
    return newEntry;
  }

  /**
   * Opens a session for each call and closes it in finally, even when resolving or checking
   * throws.
   */
  private boolean isFileExternal(SVNExternal external, String path) throws RepoException {
    boolean asFile = false;

    // We need to connect to the repository to find out external type.

    RepositoryHolder session = new RepositoryHolder(repositoryAccess);
    try {
      SvnUrl root = openRepositoryInfo(repositoryAccess, session);
      SVNURL url = resolveExternalUrl(external, root, path);
      // URLs that are unresolved or lie outside the repository root are treated as directories
      // without querying the repository.
      if (url == null || !SVNPathUtil.isWithinBasePath(root.getUrl().toString(),
          url.toString())) {
        return false;
      }

      SVNRepository repo = session.getRepository(SvnUrl.wrap(url));
      // A peg revision with no number (getNumber below zero) falls back to the latest revision of
      // the external's repository.
      long peg = external.getPegRevision().getNumber();
      if (peg < 0)
        peg = repo.getLatestRevision();

      // The session is opened at the external's own URL, so the empty relative path checks the
      // external itself.
      SVNNodeKind kind = repo.checkPath("", peg);
      if (kind != SVNNodeKind.FILE && kind != SVNNodeKind.DIR) {
        Check.getLogger().info("External '"
            + external.toString() + "' has unknown type in repository: "
            + kind);
      }

      // If we cannot detect the kind we guess that it is a directory.
      asFile = kind == SVNNodeKind.FILE;
    } catch (SVNException e) {
      throw RepoException.wrap(e);
    } finally {
      session.close();
    }

    return asFile;
  }


  /**
   * Returns external location url.
   * <p/>
   *
   * @param external    external definition
   * @param repoRootUrl repository root url
   * @param curPath     path within the branch
   * @return resolved external URL
   */
  private SVNURL resolveExternalUrl(SVNExternal external,
                                    SvnUrl repoRootUrl,
                                    String curPath) throws ConfigException {

    // The base for relative externals is the repository URL plus the branch path plus the owning
    // directory; for example, branch "trunk" and directory "lib" append "trunk" and then "lib".
    SvnUrl current = repositoryAccess.getUrl();
    current = current.appendPath(branch.getPath());
    current = current.appendPath(curPath);

    try {
      // SVNExternal.resolveURL resolves relative forms against the repository root and the owning
      // directory's URL.
      return external.resolveURL(repoRootUrl.getUrl(), current.getUrl());
    } catch (SVNException e) {
      throw new ConfigException(e);
    }
  }


  /**
   * Returns repository root URL, opening a repository through
   * the session only if the root is not known yet.
   */
  private SvnUrl openRepositoryInfo(CommitInfo file,
                                    RepositoryHolder session) throws RepoException {

    SvnUrl info = getRepositoryInfo(file);
    // The root from resolveHead is used when it is known; otherwise it is fetched through the
    // session passed in.
    return info != null ? info : fetchRepositoryRoot(file, session);
  }

  /**
   * Returns the already known repository root, or null.
   */
  private SvnUrl getRepositoryInfo(CommitInfo file) throws RepoException {
    return file.resolveHead(false, false);
  }

  private SvnUrl fetchRepositoryRoot(CommitInfo file,
                                     RepositoryHolder session) throws RepoException {

    try {
      SVNRepository repo = session.getRepository(file.getUrl());
      SvnUrl info = SvnUrl.wrap(repo.getRepositoryRoot(true));

      return info;
    } catch (SVNException e) {
      throw RepoException.wrap(e);
    }
  }


  private SVNExternal[] parseExternals(String path, SVNPropertyValue value) {
    SVNExternal[] exts;
    try {
      exts = SVNExternal.parseExternals(path, value.getString());
    } catch (SVNException e) {
      Check.getLogger().warn("Unable to parse svn:externals on \"" + path
          + "\": \"" + value.getString() + "\"");
      return null;
    }

    return exts;
  }

  /**
   * Remove entries that are not defined in attributes
   */
  private void pruneStaleExternals(Set paths) throws ConfigException {
    // An entry is kept only if its owner is among the paths and one of that owner's current
    // definitions has the same path. Definitions are reparsed with asFile false because only the
    // path is compared, which avoids a repository lookup.
    for (Iterator iter = externalsList.iterator(); iter.hasNext(); ) {
      ExternalDefinition external = (ExternalDefinition) iter.next();

      boolean found = false;

      // The labelled break leaves both loops at the first matching definition.
      E:
      for (Iterator iter2 = paths.iterator(); iter2.hasNext(); ) {
        String path = (String) iter2.next();
        if (!path.equals(external.getOwner())) {
          continue;
        }

        SVNExternal[] exts;
        SVNPropertyValue value = (SVNPropertyValue) externalsByPath.get(path);
        exts = parseExternals(path, value);
        // An owner whose value fails to parse counts as having no definitions, so its entries are
        // removed.
        if (exts == null) {
          continue;
        }

        for (int i = 0; i < exts.length; i++) {
          SVNExternal external2 = exts[i];
          ExternalDefinition entry = ExternalDefinition.fromSvnExternal(path, external2, false);

          if (external.getPath().equals(entry.getPath())) {
            found = true;
            break E;
          }
        }
      }

      if (!found) {
        iter.remove();
      }
    }
  }

  private ExternalDefinition mergeExternal(ExternalDefinition oldEntry, ExternalDefinition newEntry) throws ConfigException {
    ExternalBuilder builder = ExternalBuilder.fromExternal(oldEntry);

    ExternalUrl oldUrl = oldEntry.getUrl();
    String startingUrl = newEntry.getUrl().toString();

    // If the new URL lies under the old one, the remaining path is looked up in the old revision
    // spec. For example, old ".../lib" and new ".../lib/branches/x" give "branches/x". A hit keeps
    // the old URL and spec and takes the new revision with the found target; otherwise the URL,
    // target, spec and finder all come from the new entry.
    if (SVNPathUtil.isAncestor(oldUrl.toString(), startingUrl)) {
      String relPath = SVNPathUtil.getRelativePath(oldUrl.toString(), startingUrl);

      Branch adjustedTarget = oldEntry.getRevisionSpec().findSpecForRef(relPath);
      if (adjustedTarget != null) {
        builder.setRevision(newEntry.getRevision());
        builder.setTarget(adjustedTarget);
        return builder.build();
      }
    }

    builder.setRevision(newEntry.getRevision());
    builder.setUrl(newEntry.getUrl());
    builder.setTarget(newEntry.getTarget());
    builder.setRevisionSpec(newEntry.getRevisionSpec());
    builder.setObjectFinder(newEntry.getObjectFinder());

    return builder.build();
  }

  private void exportExternals(EditContext edit, String path)
      throws RepoException {

    for (Iterator it = externalsByPath.keySet().iterator(); it.hasNext(); ) {
      String extPath = (String) it.next();
      if (PathUtils.isPathPrefix(extPath, path, true)) {
        String childPath = PathUtils.segmentAfter(extPath, path);

        edit.setName(childPath);
        if (edit.getEntry().isMissing())
          edit.finish();
      }
    }

    edit.setName(null);
    edit.sortEntries();
  }
}
