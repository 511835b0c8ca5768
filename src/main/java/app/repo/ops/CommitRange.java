/*
 * Describes a span of commit sequence numbers with an inclusive or exclusive bound at each end,
 * plus a limit. Negative inputs are stored as Long.MAX_VALUE. The span may be ascending or
 * descending: membership and overlap tests treat the larger value as the upper bound whichever
 * field holds it.
 */
package app.repo.ops;

public class CommitRange {

  private RuleMode startBound;

  private RuleMode endBound;

  private long startValue;

  private long endValue;

  private long limit;

  /**
   * Negative values are treated as Long.MAX_VALUE.
   *
   * @param startValue commit sequence number
   * @param startBound starting point is included or not
   * @param endValue commit sequence number
   * @param endBound  ending point is included or not
   * @param limit   upper limit
   */
  public CommitRange(long startValue, RuleMode startBound, long endValue, RuleMode endBound, long limit) {
    this.startValue = startValue < 0 ? Long.MAX_VALUE : startValue;
    this.endValue = endValue < 0 ? Long.MAX_VALUE : endValue;
    this.startBound = startBound;
    this.endBound = endBound;
    this.limit = limit < 0 ? Long.MAX_VALUE : limit;
  }

  public long getLimit() {
    return limit;
  }

  public long getEndValue() {
    return endValue;
  }

  public RuleMode getEndBound() {
    return endBound;
  }

  public long getStartValue() {
    return startValue;
  }

  public RuleMode getStartBound() {
    return startBound;
  }

  /**
   * True whenever the end value is below the start value, for example start 10, end 5.
   */
  public boolean isEmpty() {
    return getEndValue() < getStartValue();
  }

  public boolean contains(long commitNumber) {
    // Reorders the ends so startNumber is the larger value and endNumber the smaller, each keeping
    // its own bound. For example, start 5 EXCLUDING and end 10 INCLUDING give startNumber 10
    // INCLUDING and endNumber 5 EXCLUDING.
    boolean reverse = getEndValue() > getStartValue();
    long startNumber = reverse ? getEndValue() : getStartValue();
    long endNumber = reverse ? getStartValue() : getEndValue();
    RuleMode start = reverse ? getEndBound() : getStartBound();
    RuleMode end = reverse ? getStartBound() : getEndBound();

    // Continuing that example, 11 is rejected here, 10 passes, 5 is rejected by the next test, and
    // 7 is accepted.
    if (commitNumber > startNumber || (commitNumber == startNumber && start == RuleMode.EXCLUDING)) {
      return false;
    }
    if (commitNumber < endNumber || (commitNumber == endNumber && end == RuleMode.EXCLUDING)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // For example, start 10 EXCLUDING and end 5 INCLUDING print as "(10:5]".
    return (getStartBound() == RuleMode.EXCLUDING ? "(" : "[") + getStartValue() + ":" + getEndValue()
            + (getEndBound() == RuleMode.EXCLUDING ? ")" : "]");
  }

  /**
   * Two ranges overlap when either holds an endpoint of the other; a null range never overlaps.
   */
  public boolean overlaps(CommitRange anotherRange) {
    return anotherRange != null &&
            (contains(anotherRange.getStartValue()) || contains(anotherRange.getEndValue())
                    || anotherRange.contains(getStartValue()) || anotherRange.contains(getEndValue()));
  }
}
