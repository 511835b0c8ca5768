package app.attributes;

import java.util.Comparator;

/** Compare two attribute entries by key in descending order. */
class KeyComparator implements Comparator {
  /**
   * @param a1     attribute to compare
   * @param a2     attribute to compare
   * @return       int to describe order
   */
  public int compareKeys(Attribute a1, Attribute a2) {
    // Negated, giving descending order, e.g. "text" sorts before "eol".
    int ret = (-a1.getKey().compareTo(a2.getKey()));
    return ret;
  }

  /**
   * @param o1     attribute to compare
   * @param o2     attribute to compare
   * @return       int to describe order
   */
  public int compare(Object o1, Object o2) {
    return compareKeys((Attribute)o1, (Attribute)o2);
  }
}
