/*
 * Resolves the text and eol attributes for a path from a map that goes from directory path to a
 * NestedIgnore node. The nodes are registered through putNode as .gitattributes files are read,
 * and the repository's info/attributes is layered on when it is present and not empty. A directory
 * with no node of its own reuses the nearest ancestor's node and caches it under its own path.
 */
package app.soltato.eol;

import app.attributes.IgnoreFile;
import app.attributes.NestedIgnore;
import app.soldevel.IoUtils;
import app.soldevel.PathUtils;
import app.errors.RepoException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;

class AttributesCache {

  private final Map entries;
  private final IgnoreFile infoAttributes;

  public AttributesCache(Repository repository) throws RepoException {
    this.entries = new HashMap();
    // The root key "" holds an empty node, so a lookup that climbs up to the root path finds
    // something to stop on.
    this.entries.put("", new NestedIgnore(new IgnoreFile(), "", null));

    try {
      // A missing info/attributes file gives null here; other read errors are rethrown as
      // RepoException.
      this.infoAttributes = readInfoAttributes(repository);
    } catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  public void putNode(String path, NestedIgnore node) {
    this.entries.put(path, node);
  }

  public EolAttributes attributesFor(String path) {
    EolAttributes entry = new EolAttributes();
    // Lookup starts at the path's parent directory, because nodes are keyed by the directory that
    // holds each attributes file.
    NestedIgnore parent = withInfo(nodeFor(PathUtils.parentPath(path)), this.infoAttributes);
    if (parent != null) {
      parent.walk(path, entry);
    }
    return entry;
  }

  private NestedIgnore nodeFor(String parentPath) {
    NestedIgnore parentNode = (NestedIgnore) this.entries.get(parentPath);
    if (parentNode != null) {
      return parentNode;
    }
    // On a cache miss, climb to the parent directory, then store the ancestor's node under this
    // path so the next lookup for it is a single map hit.
    NestedIgnore ignoreNode = nodeFor(PathUtils.parentPath(parentPath));
    NestedIgnore node = ignoreNode;
    this.entries.put(parentPath, node);
    return node;
  }

  private static NestedIgnore withInfo(NestedIgnore base, IgnoreFile info) {
    if (info != null && !info.isEmpty()) {
      return new NestedIgnore(info, "", base);
    }
    return base;
  }

  private static IgnoreFile readInfoAttributes(Repository repository) throws IOException {
    File file = new File(repository.getDirectory(), "info/attributes");
    IgnoreFile info = new IgnoreFile();
    FileReader reader = null;
    try {
      reader = new FileReader(file);
      info.load(reader);
    } catch (FileNotFoundException ex) {
      return null;
    } finally {
      IoUtils.closeQuietly(reader);
    }
    return info;
  }
}
