package app.git.attributes;

import app.attributes.CollectingRule;
import app.attributes.IgnoreParser;
import app.attributes.NameCollector;
import app.attributes.NodeList;
import app.attributes.DirectoryNode;
import app.attributes.PathCollector;
import app.attributes.PropertyNameRule;
import app.attributes.RuleFile;
import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.errors.RepoException;
import app.repo.tree.EditContext;
import app.repo.tree.MemoryNodeInfo;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Maps svn:ignore property values to .gitignore files.
 */
public class IgnoreHandler extends IgnoreFileHandler {

  private final RepoContext repositoryContext;

  // Pending properties
  private final Map ignoreValues;
  /**
   * Parsed rule files, appended as directories are scanned and removed through removeIfLast when a
   * directory is done.
   */
  private final NodeList collector;

  public IgnoreHandler(RepoContext repositoryContext) {
    this.repositoryContext = repositoryContext;

    this.ignoreValues = new HashMap();
    this.collector = new NodeList();
  }

  @Override
  public boolean handles(String prop) {
    return "svn:ignore".equals(prop);
  }

  @Override
  public void onCheckout(EditContext edit, String path) throws RepoException {
    //  Write modified ignore records and then the collected
    //  file.

    // Write out properties collected in onProperty method
    for (Iterator iter = ignoreValues.keySet().iterator(); iter.hasNext(); ) {
      String bearing = (String) iter.next();
      // Only queued directories at or under the checkout path are handled in this pass; the rest
      // stay queued.
      if (!PathUtils.isPathPrefix(bearing, path, false))
        continue;

      String relPath = PathUtils.relativize(path, bearing);
      if (relPath == null) {
        continue;
      }

      // A single-segment relative path is a direct child; its queued value is dropped unless that
      // child is a tree.
      if (relPath.length() > 0 && !relPath.contains("/")) {
        // Direct child path, this property can only exist if
        // the child entry is a directory
        edit.setName(relPath);
        if (!edit.getEntry().getState().isTree()) {
          // Not a directory, drop the property
          iter.remove();
          continue;
        }
      }

      SVNPropertyValue newValue = (SVNPropertyValue) ignoreValues.get(bearing);

      // Build update property record

      NameCollector collector = NameCollector.of(bearing);
      this.collector.walk(collector);

      // The names the list currently yields for this directory act as the old svn:ignore value.
      String oldValue = collector.joinNames();

      // A null or binary queued value counts as empty, so every old name becomes a removal.
      String value = newValue == null || !newValue.isString()
          ? ""
          : newValue.getString();

      List record = new ArrayList();
      List records2 = new ArrayList();

      // Splitting on a single CR or LF turns CRLF into an extra empty line, which isIgnorePattern
      // then skips.
      String[] oldLines = oldValue.split("[\r\n]");
      String[] newLines = value.split("[\r\n]");

      Set halfRemoved = new HashSet();
      // With old "a\nb" and new "b\nc", "b" is matched into halfRemoved and "c" goes to record.
      // The unmatched old "a" lands in records2 and gets an exclusion rule.
      for (int i = 0; i < newLines.length; i++) {
        boolean found = false;
        String newLine = newLines[i].trim();

        // Skip ignore file records

        if (!isIgnorePattern(newLine)) {
          for (int j = 0; j < oldLines.length; j++) {
            String oldLine = oldLines[j].trim();
            if (oldLine.equals(newLine)) {
              found = true;
              halfRemoved.add(oldLine);
              break;
            }
          }

          if (!found) {
            // Record as new
            record.add(newLine);
          }
        }
      }

      for (int i = 0; i < oldLines.length; i++) {
        String line = oldLines[i].trim();
        if (isIgnorePattern(line)) {
          continue;
        }
        if (!halfRemoved.contains(line)) {
          records2.add(line);
        }
      }

      // Write out exclusion markers for the removed entries

      for (Iterator iter2 = records2.iterator(); iter2.hasNext(); ) {
        String patternPart2 = (String) iter2.next();

        // The final true marks a removed pattern; the loop below passes false for added ones.
        PropertyNameRule matcher = PropertyNameRule.create(bearing, patternPart2, true);
        this.collector.walk(matcher);
      }

      for (Iterator iter2 = record.iterator(); iter2.hasNext(); ) {
        String patternPart2 = (String) iter2.next();

        PropertyNameRule matcher = PropertyNameRule.create(bearing, patternPart2, false);
        this.collector.walk(matcher);
      }

      // Mark as done
      iter.remove();
    }

    // Write ignore file modified and generated above

    edit.setName(".gitignore");
    SubmoduleRecord record = edit.getEntry();
    // Writes only over a missing entry or a file; any other kind is left alone with a warning.
    if (record.isMissing() || record.getState() == NodeKind.FILE) {
      RuleFile file = collector.findEntry(path);
      // Applies only when the nearest rule file belongs to exactly this directory.
      if (file != null && file.getName().equals(path)) {
        // A rule file with no entries leaves the .gitignore entry at DEFAULT instead of writing an
        // empty blob.
        if (file.getEntries().size() == 0) {
          edit.setEntry(SubmoduleRecord.DEFAULT);
        } else {
          ObjectRef blob = encodeRuleFile(file);
          // A missing entry is replaced by a new file record before the blob is attached.
          if (record.isMissing()) {
            record = new MemoryNodeInfo(".gitignore", true);
            edit.setEntry(record);
          }

          record.setCommit(blob);
        }
      }
    } else {
      edit.setName(null);
      Check.getLogger().warn("Can't overwrite not file at "
          + PathUtils.joinPath(path, ".gitignore"));

      // removeIfLast also runs on this early return, so the list is trimmed on both paths.
      collector.removeIfLast(path);
      return;
    }

    collector.removeIfLast(path);
  }

  @Override
  public Map getProperties(EditContext edit, String path) throws RepoException {
    // Only directories carry svn:ignore.
    if (!edit.getEntry().getState().isTree())
      return SubmoduleRecord.NO_PROPERTIES;

    Map map = this.buildIgnoreMap(edit.enterChild(), path);
    return map;
  }

  @Override
  protected void writeIgnoreFile(EditContext edit, String path)
      throws RepoException {

    edit.setName(".gitignore");
    SubmoduleRecord record;
    record = currentRecord(edit);

    if (!record.isMissing() && record.getState() == NodeKind.FILE
        && record.getCommit() != null) {
      ObjectRef blob = record.getCommit();
      byte[] raw = repositoryContext.readBlob(blob);

      DirectoryNode file = IgnoreParser.parseIgnore(path, raw,
          repositoryContext.getSvnUrlMapper());
      collector.append(file);
    }
    // The parsed rules now live only in the collector; the .gitignore entry stays at DEFAULT until
    // onCheckout writes it again.
    resetIgnoreFile(edit);
  }

  @Override
  public void onProperty(EditContext edit,
                         String path,
                         String property,
                         SVNPropertyValue value) throws RepoException {
    // Values on non-directories are not queued at all.
    if (!edit.getEntry().getState().isTree())
      return;

    // Ignore property only takes effect for directories
    ignoreValues.put(path, value);
  }

  @Override
  public void onUpdate(EditContext edit, String path) {
    // Queues null, which onCheckout treats as an empty value unless a later onProperty replaces
    // it.
    ignoreValues.put(path, null);
  }

  @Override
  public void onRemove(EditContext edit, String path) throws RepoException {
    CollectingRule value = CollectingRule.create(path);
    collector.walk(value);
  }


  @Override
  public void onEntry(EditContext edit, String path) {
    collector.removeIfLast(path);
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
  protected Set readIgnoreSet(String path) throws RepoException {
    PathCollector ih = new PathCollector(path, true);
    collector.walk(ih);

    return ih.getMatched();
  }

  private boolean isIgnorePattern(String pattern) {
    // Empty lines, the .gitignore name itself, and anything containing "/" are not treated as
    // single-directory names.
    return pattern.length() == 0 || ".gitignore".equals(pattern)
        || pattern.contains("/");
  }


  private ObjectRef encodeRuleFile(RuleFile file) throws RepoException {
    byte[] blob = file.toBytes(repositoryContext.getSvnUrlMapper());
    return repositoryContext.writeBlob(blob);
  }


  /**
   * Resets the ignore file record to its default.
   */
  private void resetIgnoreFile(EditContext edit) throws RepoException {
    edit.setName(".gitignore");
    edit.setEntry(SubmoduleRecord.DEFAULT);
  }

  /**
   * Extracts ignore patterns from the given working directory as
   * a property map.
   * <p/>
   * Working directory must point to the same directory where
   * the given path points to.
   */
  private Map buildIgnoreMap(EditContext edit,
                             String path) throws RepoException {

    boolean loaded = false;

    // For the branch root (empty path) no .gitignore is read here.
    if (path.length() > 0) {
      edit.setName(".gitignore");
      SubmoduleRecord record = edit.getEntry();
      if (!record.isMissing() && record.getState() == NodeKind.FILE
          && record.getCommit() != null) {

        byte[] data = repositoryContext.readBlob(record.getCommit());
        collector.append(IgnoreParser.parseIgnore(path, data,
            repositoryContext.getSvnUrlMapper()));

        loaded = true;
      }
    }

    NameCollector propSetter = NameCollector.of(path);
    this.collector.walk(propSetter);

    Map map = new HashMap();
    String content = propSetter.joinNames();
    // A value that is only whitespace becomes null, so the map reports no svn:ignore.
    if (content.trim().length() == 0) {
      content = null;
    }

    map.put("svn:ignore", content == null
        ? null
        : SVNPropertyValue.create(content));

    // The rule file appended above is removed again, leaving the list as it was before the call.
    if (loaded) {
      List list = collector.getEntries();
      int index = list.size() - 1;
      list.remove(index);
    }

    return map;
  }

  private SubmoduleRecord currentRecord(EditContext edit) throws RepoException {
    return edit.getEntry();
  }

}
