package app.soldevel;

import java.util.Comparator;

/**
 * Orders known names by their position in the known list, known names first, the rest alphabetically.
 */
class OrderedNameComparator implements Comparator {

  /**
   * Null sorts before everything; ranked names come before unranked ones, in list order.
   */
  public int compareNames(String o1, String o2) {
    if (o1 == null)
      return o2 == null ? 0 : -1;
    if (o2 == null)
      return 1;

    int ord1 = rankOf(o1);
    int ord2 = rankOf(o2);
    if (ord1 == -1 && ord2 == -1)
      return o1.compareTo(o2);

    if (ord1 == -1)
      return 1;
    if (ord2 == -1)
      return -1;

    // Subtracting is safe because ranks are small non-negative array indexes.
    return ord1 - ord2;
  }

  private int rankOf(String name) {
    for (int i = 0; i < SubmoduleList.PROPERTY_NAMES.length; ++i) {
      if (SubmoduleList.PROPERTY_NAMES[i].equals(name))
        return i;
    }

    return -1;
  }

  public int compare(Object o1, Object o2) {
    return compareNames((String)o1, (String)o2);
  }
}
