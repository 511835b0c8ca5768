/*
 * Pairs a tag name and path with a rank equal to the segment count of the name. Keys sort by
 * descending rank, so a three-segment name orders before a one-segment name, which gives a
 * difference of 2 and a compareTo result of -2. compareTo returns 0 for any equal rank, while
 * equals also requires equal name and path.
 */
package app.repo.ops;

import app.soldevel.PathUtils;

class VersionKey implements Comparable {
  final String name;
  final String path;
  private final int rank;

  public VersionKey(String tagName, String tagPath) {
    this.name = tagName;
    this.path = tagPath;
    this.rank = PathUtils.countSegments(tagName);
  }

  public int compareRank(VersionKey other) {
    return -rankDifference(other);
  }

  private int rankDifference(VersionKey other) {
    // A null other gives a difference of 1, so compareRank(null) returns -1.
    if (other == null) {
      return 1;
    }
    return rank - other.rank;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    VersionKey that = (VersionKey) o;

    if (rank != that.rank) return false;
    if (!path.equals(that.path)) return false;
    return name.equals(that.name);
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + path.hashCode();
    result = 31 * result + rank;
    return result;
  }

  public int compareTo(Object o) {
    return compareRank((VersionKey) o);
  }
}
