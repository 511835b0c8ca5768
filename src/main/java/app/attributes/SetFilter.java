package app.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** A list of paths to define which child components to use. */
class SetFilter extends PatternFilter {
  final Set allowed;
  final Collection members;

  SetFilter(String name, boolean dirOnly, Collection subdirs) {
    super(name, dirOnly);
    this.members = subdirs;
    this.allowed = members == null ? null : new HashSet(members);
  }

  /**
   * Check whether a path matches this pattern.
   *
   * @param path   path to match
   * @return true if path matches
   */
  @Override
  public boolean matches(String path, boolean dir) {
    // A null collection allows every path. The dir flag is not used.
    return members == null || allowed.contains(path);
  }
}
