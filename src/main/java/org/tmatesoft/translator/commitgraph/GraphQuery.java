/*
 * Bundles two RefSnapshot indexes, a ReferenceDiff and two entry sets, and answers lookups over
 * them. Entry changes come from the diff; a commit's entries come from the forward index,
 * optionally filtered by RefType. All fields are final and set once by the constructor.
 */
package org.tmatesoft.translator.commitgraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GraphQuery
{

  /**
   * The parameter names differ from the fields: builder becomes the forward index and index the
   * backward one.
   */
  public GraphQuery(RefSnapshot builder, RefSnapshot index, ReferenceDiff map, Set pushEntries, Set shelfEntries)
  {
    forwardIndex = builder;
    backwardIndex = index;
    nodeStore = map;
    startNodes = pushEntries;
    shelfNodes = shelfEntries;
  }

  public RefSnapshot getBackwardIndex() {
    return backwardIndex;
  }

  public RefSnapshot getForwardIndex() {
    return forwardIndex;
  }

  public boolean contains(RefEntry entry)
  {
    return nodeStore.containsUnmodified(entry);
  }

  /**
   * Null when the entry has no modification.
   */
  public RefChange getEntry(RefEntry refEntry) {
    Map modifications = nodeStore.getModifications();
    return (RefChange)modifications.get(refEntry);
  }

  public Map getMap() {
    return nodeStore.getModifications();
  }

  public Set getStartNodes() {
    return startNodes;
  }

  public Set getShelfNodes() {
    return shelfNodes;
  }

  public boolean hasShelf() {
    return !shelfNodes.isEmpty();
  }

  public boolean hasEntries() {
    return !nodeStore.getModifications().isEmpty();
  }

  public Set selectNodes(DiffNode node, RefType... references)
  {
    return selectFrom(node, getForwardIndex(), references);
  }

  // Entries of the node's commit, limited to the given types when any are passed.
  private Set selectFrom(DiffNode node, RefSnapshot index, RefType... references)
  {
    Set allEntries = index.getEntries(node.getRefName());
    // With no types, whether null or an empty array, the index's own set is returned unfiltered
    // and unwrapped.
    if(references == null || references.length == 0)
      return allEntries;
    Set filteredEntries = new HashSet(allEntries.size());
    Iterator entryIterator = allEntries.iterator();
    do
    {
      if(!entryIterator.hasNext())
        break;
      RefEntry referenceEntry = (RefEntry)entryIterator.next();
      // An entry is kept when its type is any of the given ones, compared by identity; e.g. types
      // {A, B} keep entries of A or B, and listing a type twice adds nothing since the result is a
      // set.
      RefType candidates[] = references;
      int count = candidates.length;
      int position = 0;
      do
      {
        if(position >= count)
          break;
        RefType reference = candidates[position];
        if(referenceEntry.getType() == reference)
          filteredEntries.add(referenceEntry);
        position++;
      } while(true);
    } while(true);
    return filteredEntries;
  }

  private final RefSnapshot forwardIndex;
  private final RefSnapshot backwardIndex;

  private final ReferenceDiff nodeStore;
  private final Set startNodes;
  private final Set shelfNodes;
}
