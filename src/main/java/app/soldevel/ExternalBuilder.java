/*
 * Builds ExternalDefinition values through chained setters, each of which changes this builder and
 * returns it. defaults() starts with no owner, path, URL or name, revision -1, the standard layout
 * with its trunk as target, the default entry kind and strict off. fromExternal() copies every
 * field of an existing definition so that single fields can be changed. build() requires a path
 * and a URL, checks the path against the owner, and hands all nine fields, in the same order, to
 * the definition constructor.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.repo.ops.Branch;
import app.repo.ops.EntryKind;

public class ExternalBuilder {

  /**
   * Path and URL start as null, so build() fails until both have been set.
   */
  public static ExternalBuilder defaults() {
    return new ExternalBuilder(null, null, -1, null, Layout.STANDARD.getTrunk(), EntryKind.DEFAULT, Layout.STANDARD, null, false);
  }

  /**
   * Starts from an existing definition. Its getName() turns a null name into NO_NAME, so the copy
   * carries that placeholder as a real name.
   */
  public static ExternalBuilder fromExternal(ExternalDefinition externalDefinition) {
    return new ExternalBuilder(
      externalDefinition.getOwner(),
      externalDefinition.getPath(),
      externalDefinition.getRevision(),
      externalDefinition.getUrl(),
      externalDefinition.getTarget(),
      externalDefinition.getObjectFinder(),
      externalDefinition.getRevisionSpec(),
      externalDefinition.getName(),
      externalDefinition.isStrict()
    );
  }

  private ExternalBuilder(String owner, String path, long revision, ExternalUrl url, Branch target, EntryKind objectFinder, Layout revisionSpec, String name, boolean strict) {
    this.owner = owner;
    this.path = path;
    this.revision = revision;
    this.url = url;
    this.target = target;
    this.objectFinder = objectFinder;
    this.revisionSpec = revisionSpec;
    this.name = name;
    this.strict = strict;
  }

  public ExternalBuilder setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  public ExternalBuilder setPath(String path) {
    this.path = path;
    return this;
  }

  public ExternalBuilder setUrl(ExternalUrl url) {
    this.url = url;
    return this;
  }

  public ExternalBuilder setRevision(long revision) {
    this.revision = revision;
    return this;
  }

  public ExternalBuilder setRevisionSpec(Layout revisionSpec) {
    this.revisionSpec = revisionSpec;
    return this;
  }

  public ExternalBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public ExternalBuilder setTarget(Branch target) {
    this.target = target;
    return this;
  }

  public ExternalBuilder setObjectFinder(EntryKind objectFinder) {
    this.objectFinder = objectFinder;
    return this;
  }

  public ExternalBuilder setStrict(boolean strict) {
    this.strict = strict;
    return this;
  }

  /**
   * The null checks come first because validate() calls methods on path.
   */
  public ExternalDefinition build() throws ConfigException {
    Check.requireNonNull((Object) path);
    Check.requireNonNull(url);
    validate();
    return new ExternalDefinition(
      owner,
      path,
      revision,
      url,
      target,
      objectFinder,
      revisionSpec,
      name,
      strict
    );
  }

  /**
   * The owner check runs only when an owner is set: path must pass PathUtils.isPathPrefix against
   * it. An empty path is refused, since it would make the external the repository root.
   */
  private void validate() throws ConfigException {
    if (owner != null && !PathUtils.isPathPrefix(path, owner, true)) {
      throw new ConfigException("\"Path\" " + path + " is not subpath of \"owner\"" + owner + " config file format");
    }
    if (path.length() == 0) {
      throw new ConfigException("\"Path\" " + path + " cannot be the root path because the repository cannot be its own svn submodule");
    }
  }

  private String owner;
  private String path;
  private long revision;
  private ExternalUrl url;
  private Branch target;
  private Layout revisionSpec;
  private EntryKind objectFinder;
  private boolean strict;
  private String name;

}
