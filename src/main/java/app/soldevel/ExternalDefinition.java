/*
 * Immutable description of one external: the owner directory, the full path, the pinned revision,
 * the unresolved URL, the target branch, the layout, the entry kind, an optional name and a strict
 * flag. fromSvnExternal builds one from SVNKit's SVNExternal by joining the owner with the
 * external's path and filling in standard-layout defaults. toExternalString goes the other way: it
 * makes the path relative to the owner again and resolves the URL against the target branch before
 * formatting it as an SVNExternal.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.repo.ops.Branch;
import app.repo.ops.EntryKind;

import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class ExternalDefinition {

  public static final String NO_NAME = "<no name>";

  /**
   * The revision is taken from SVNRevision.getNumber(). The target, entry kind and layout are
   * always the standard-layout defaults, and the name is left null.
   */
  public static ExternalDefinition fromSvnExternal(String owner, SVNExternal sx, boolean strict) throws ConfigException {
    return new ExternalDefinition(
      owner,
      PathUtils.joinPath(owner, sx.getPath()),
      sx.getRevision().getNumber(),
      new ExternalUrl(sx.getUnresolvedUrl()),
      Layout.STANDARD.getTrunk(),
      EntryKind.DEFAULT,
      Layout.STANDARD,
      null,
      strict
    );
  }

  ExternalDefinition(String owner, String path, long revision, ExternalUrl url, Branch target, EntryKind objectFinder, Layout revisionSpec, String name, boolean strict) {
    this.owner = owner;
    this.path = path;
    this.url = url;
    this.revision = revision;
    this.target = target;
    this.name = name;
    this.objectFinder = objectFinder;
    this.revisionSpec = revisionSpec;
    this.strict = strict;
  }

  /**
   * Inverse of the join in fromSvnExternal: gives the path relative to the owner.
   */
  public String getRelativePath() {
    return PathUtils.relativize(owner, path);
  }

  /**
   * Resolves the stored URL against the target branch's path, so target must be non-null.
   */
  public ExternalUrl resolveUrl() throws ConfigException {
    return url.resolve(target.getPath());
  }

  public long getRevision() {
    return revision;
  }

  public String getPath() {
    return path;
  }

  public String getOwner() {
    return owner;
  }

  /**
   * A null name is reported as NO_NAME, so callers always get a printable string.
   */
  public String getName() {
    return name == null ? NO_NAME : name;
  }

  public Layout getRevisionSpec() {
    return revisionSpec;
  }

  public Branch getTarget() {
    return target;
  }

  public ExternalUrl getUrl() {
    return url;
  }

  public EntryKind getObjectFinder() {
    return objectFinder;
  }

  public boolean isStrict() {
    return strict;
  }

  /**
   * With no owner, the parent directory of path is used instead.
   */
  public String getEffectivePath() {
    Check.requireNonNull((Object) path);
    return owner == null ? PathUtils.parentPath(path) : owner;
  }

  public String toExternalString() throws ConfigException {
    // Writes the URL resolved against the target branch, pinned to this definition's revision when one is set.
    return new SVNExternal(getRelativePath(), resolveUrl().toString(), SVNRevision.BASE, SVNRevision.create(revision), revision >= 0, false, true).toString();
  }

  private final String owner;
  private final long revision;
  private final String path;
  private final String name;
  private final Branch target;
  private final Layout revisionSpec;
  private final ExternalUrl url;
  private final EntryKind objectFinder;
  private final boolean strict;

}
