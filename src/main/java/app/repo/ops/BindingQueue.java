/*
 * Holds VersionKey objects built from a map's entries in a sorted set, so poll hands them out
 * smallest first and removes each one it returns. Callers should check isEmpty before poll, since
 * first() on an empty TreeSet throws NoSuchElementException.
 */
package app.repo.ops;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

class BindingQueue
{
  private final SortedSet queue;

  public BindingQueue(Map map)
  {
    // Keys that compare as equal collapse into one entry.
    this.queue = new TreeSet();
    addAll(map);
  } // method init

  public VersionKey poll()
  {
    VersionKey v;

    v = (VersionKey) this.queue.first();
    this.queue.remove(v);

    return (v);
  } // method poll

  public boolean isEmpty()
  {
    return (this.queue.size() == 0);
  } // method isEmpty

  public void add(String flag, String v)
  {
    this.queue.add(new VersionKey(flag, v));
  } // method add

  @SuppressWarnings("unchecked")
  private void addAll(Map arr)
  {
    Map.Entry entry;

    for (Iterator it = arr.entrySet().iterator(); it.hasNext(); )
    {
      entry = (Map.Entry) it.next();

      add((String) entry.getKey(), (String) entry.getValue());
    } // for
  } // method addAll
} // class BindingQueue
