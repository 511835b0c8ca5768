/*
 * Wraps another RevisionEditor: property and path lookups pass straight through, but each
 * getHandler call hands back a fresh LogBuffer instead of the delegate's binding. Buffers and the
 * real bindings sit in two lists at matching indexes. finishEdit replays each buffer into its
 * binding in registration order, clears the lists and only then finishes the delegate.
 * selectEditor sets the enabled flag on the buffers in between.
 */
package app.git.attributes;

import app.errors.RepoException;
import app.repo.ops.Branch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Buffers property writes and replays them to the
 * delegate's bindings when the edit finishes.
 */
public class CollectingEditor implements RevisionEditor {

  private final RevisionEditor delegate;

  /**
   * buffers.get(i) belongs to bindings.get(i); register appends to both lists together, which
   * keeps the indexes aligned.
   */
  private final List buffers;
  private final List bindings;
  private final List pending;

  public CollectingEditor(RevisionEditor delegate) {
    this.delegate = delegate;

    buffers = new ArrayList();
    bindings = new ArrayList();
    pending = new ArrayList();
  }

  public PropertyMap loadProperties(Branch branch,
                                    long revision)
      throws RepoException {

    return delegate.loadProperties(branch, revision);
  }

  public Set getEmptyPaths(Branch branch,
                                   long revision)
      throws RepoException {

    return delegate.getEmptyPaths(branch, revision);
  }

  public NodeBinding getHandler(Branch branch)
      throws RepoException {

    return register(delegate.getHandler(branch));
  }

  public void finishEdit() {

    Iterator scan1 = buffers.iterator();
    Iterator scan2 = bindings.iterator();
    // Stops at the shorter list; the two lists have equal length because register grows them
    // together.
    while (scan1.hasNext() && scan2.hasNext()) {
      LogBuffer source = (LogBuffer) scan1.next();
      NodeBinding target = (NodeBinding) scan2.next();

      source.replayTo(target);
    }
    bindings.clear();
    buffers.clear();
    pending.clear();

    // The delegate is finished only after all buffered writes have been replayed into its
    // bindings.
    delegate.finishEdit();
  }

  public void closeEdit() {
    delegate.closeEdit();
  }

  /**
   * An index of -1 enables every buffer. Any other index first disables all buffers and then
   * enables just the one at that index. An index outside the list makes buffers.get throw
   * IndexOutOfBoundsException after the buffers have already been disabled.
   */
  public void selectEditor(int index) {
    if (index != -1) {
      for (Iterator iter = buffers.iterator(); iter.hasNext(); ) {
        LogBuffer buffer = (LogBuffer) iter.next();
        buffer.setEnabled(false);
      }

      LogBuffer selectedBuffer = (LogBuffer) buffers.get(index);
      selectedBuffer.setEnabled(true);
    } else {
      for (Iterator iter = buffers.iterator(); iter.hasNext(); ) {
        LogBuffer buffer = (LogBuffer) iter.next();
        buffer.setEnabled(true);
      }
    }

  }

  /**
   * Registers a log buffer that gathers all property writes
   * meant for the given binding.
   */
  private NodeBinding register(NodeBinding binding) {
    LogBuffer buffer = new LogBuffer();

    buffers.add(buffer);
    bindings.add(binding);

    // The caller writes into the buffer and never into the delegate's binding, so nothing reaches
    // the delegate before finishEdit replays it.
    return buffer;
  }


}
