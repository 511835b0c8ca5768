package app.attributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Looks up included and excluded rules by file; a file that is absent gives null.
 *
 * Index of rules for lookup by path.
 *
 * The list of entries includes all rules in line order as they
 * were fed into the index. It may also include text lines that
 * haven't been parsed into rules.
 *
 * The list of unmatched rules contains rules whose filter is not
 * recursive; they are returned for every path.
 *
 * For each unique normalized pattern an entry in the index map is
 * allocated. If a key is used by more than one rule, the
 * map entry is replaced with a list of rules.
 */
public class RuleIndex {
    private final Map<RuleFile, List<IgnoreRuleBase>> includedByEntry;
    private final Map<RuleFile, List<IgnoreRuleBase>> excludedByEntry;

    public RuleIndex(Map<RuleFile, List<IgnoreRuleBase>> includedByEntry,
            Map<RuleFile, List<IgnoreRuleBase>> excludedByEntry) {
        this.includedByEntry = includedByEntry;
        this.excludedByEntry = excludedByEntry;
    }

    public RuleIndex() {
        this(new HashMap<RuleFile, List<IgnoreRuleBase>>(), new HashMap<RuleFile, List<IgnoreRuleBase>>());
    }

    public List<IgnoreRuleBase> getIncluded(RuleFile node) {
        return includedByEntry.get(node);
    }

    public List<IgnoreRuleBase> getExcluded(RuleFile node) {
        return excludedByEntry.get(node);
    }

    /**
     * Always true, whatever the file.
     */
    public boolean isApplicable(RuleFile node) {
        return true;
    }

  /**
   * Orders entries by their position in the file, so lookup results keep line order.
   */
  private static final Comparator ORDER = new RawEntryComparator();
  /** Ordered index data */
  private final List entries = new ArrayList();
  /** Unmatched entries */
  private final List unmatched = new ArrayList();
  /** Mapping of paths to entries */
  private final Map byKey = new HashMap();

  /**
   * Fetch the patterns of all rules in the index.
   * @return   list of rule patterns
   */
  public final List getPaths() {
    List paths = new ArrayList();
    for (Iterator ii = entries.iterator(); ii.hasNext(); ) {
      Object o = ii.next();
      if (!(o instanceof RawEntry)) {
        continue;
      }
      RawEntry entry = (RawEntry)o;
      paths.add(entry.pattern);
    }
    return paths;
  }

  /**
   * @return true if index empty
   */
  public boolean isEmpty() {
    return entries.size() == 0;
  }

  /**
   * @return list of raw rules parsed from file
   */
  public List getEntries() {
    return entries;
  }

  /**
   * Add a non-rule line from the input file, i.e. blanks or unparsed lines.
   * @param text   text to add
   */
  public void addLine(String text) {
    entries.add(text);
  }

  /**
   * Add a parsed rule to the index. Add the rule to the relevant lists
   * and maps based on its name requirements.
   * @param entry   entry to add
   */
  public void addRule(RawEntry entry) {
    // add to ordered index in any case
    entries.add(entry);
    // The index records the position in the full line list, counting non-rule lines, for sorting
    // in lookups.
    entry.index = entries.size() - 1;
    if (!entry.matcher.isRecursive()) {
      // Rules that can't be looked up by key are always relevant.
      unmatched.add(entry);
    }
    else {
      // Otherwise file name of normalized path needs to match.
      String normPattern = normalizeKey(entry.pattern);
      // A map value is either a single RawEntry or a List of them; lookup relies on exactly these
      // two types.
      Object old = byKey.get(normPattern);
      if (old == null) {
        // no rule matching this key
        byKey.put(normPattern, entry);
      }
      else if (old instanceof RawEntry) {
        // A second rule with the same key turns the slot into a mutable list; Arrays.asList alone
        // is fixed-size.
        byKey.put(normPattern, new ArrayList(
            Arrays.asList(new RawEntry[]{
                (RawEntry)old, entry})));
      }
      else if (old instanceof List) {
        List list = (List)old;
        list.add(entry);
      }
      else {
        // there should be no other type of objects in the map
        throw new RuntimeException();
      }
    }
  }

  /**
   * Lookup a given path and return all possibly matching rules.
   * @param path   path to look up
   * @return list of raw rules for the given path
   */
  public List lookup(String path) {
    // Leading and trailing slashes are stripped so "/a/" and "a" find the same rules.
    String normPattern = normalizeKey(path);
    Object old = byKey.get(normPattern);
    if (old == null) {
      // The shared unmatched list itself is returned here; callers must not modify it.
      return unmatched;
    }
    // Copied before inserting so keyed rules never leak into the shared unmatched list.
    ArrayList ret = new ArrayList(unmatched);
    if (old instanceof RawEntry) {
      insertSorted((RawEntry) old, ret);
    }
    else if (old instanceof List) {
      List list = (List) old;
      for (Iterator ii = list.iterator(); ii.hasNext(); ) {
        insertSorted((RawEntry)ii.next(), ret);
      }
    }
    else {
      throw new RuntimeException();
    }
    return ret;
  }

  /**
   * Clear index for reuse.
   */
  public void clear() {
    entries.clear();
    unmatched.clear();
    byKey.clear();
  }

  // Insert the given entry keeping the list sorted.
  // Uses the sorting order of the raw entry list to sort.
  private static void insertSorted(RawEntry entry, List ret) {
    // ret stays sorted by file position, so iterating it backwards visits later lines first.
    int index = Collections.binarySearch(ret, entry, ORDER);
    if (index >= 0) {
      ret.add(index, entry);
    }
    else {
      // Not found: binarySearch returns -(insertion point) - 1, e.g. -3 means insert at 2.
      ret.add(-(index + 1), entry);
    }
  }

  /**
   * Strips only one slash at each end: "//a" becomes "/a".
   */
  private static String normalizeKey(String key) {
    // cut leading and trailing separator
    if (key.startsWith("/")) {
      key = key.substring(1);
    }
    if (key.endsWith("/")) {
      key = key.substring(0, key.length() - 1);
    }
    return key;
  }
}
