/*
 * One commit's vertex in the graph. It holds the commit id, an optional pushed reference and a
 * weakly held NodeInfo. It also keeps two path collections: the paths that reach it from its
 * children, and the paths it starts or continues toward its parents. CommitNodeBuilder fills both
 * through the package-private accessors and then calls freeze. Neighbour queries walk those paths:
 * getDependents takes the node just before this one on each incoming path, and getEdges takes the
 * node just after it on each of its own paths.
 */
package org.tmatesoft.translator.commitgraph;

import app.errors.CheckFailedException;
import app.repo.ops.ObjectRef;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CommitGraphNode implements DiffNode
{

  private final ObjectRef commitId;
  private PushedRef pushedRef;
  /**
   * Weak, so the NodeInfo can be collected; getKind then yields null, and
   * CommitInfoLoader.getCommitInfo reloads the data from the repository.
   */
  private WeakReference infoRef;

  /**
   * Paths that reach this commit from its children; CommitNodeBuilder.addPath adds to it.
   */
  private Set childPaths;
  /**
   * Paths this commit starts toward each parent or carries on toward its single parent.
   */
  private List paths;

  public CommitGraphNode(ObjectRef commitId) {
    this.commitId = commitId;
    this.pushedRef = null;
    this.childPaths = new HashSet();
    this.paths = new ArrayList();
  }


  @Override
  public ObjectRef getRefName() {
    return commitId;
  }

  // True once the commit has a pushed reference.
  @Override
  public boolean isDeleted() {
    return pushedRef != null;
  }

  @Override
  public PushedRef getCommitInfo() {
    return pushedRef;
  }

  void setPushedRef(PushedRef pushedRef) {
    this.pushedRef = pushedRef;
  }

  @Override
  public NodeInfo getKind() {
    return (NodeInfo)infoRef.get();
  }

  void setInfo(NodeInfo info) {
    this.infoRef = new WeakReference(info);
  }


  Set getMutablePaths() {
    return childPaths;
  }

  @Override
  public Set getRelated() {
    return childPaths;
  }

  List getPathList() {
    return paths;
  }

  @Override
  public List getHistory() {
    return paths;
  }

  @Override
  public Set getDependents() {
    // One neighbour per incoming path; equal neighbours collapse in the HashSet.
    Set result = new HashSet(getRelated().size());
    for(Iterator it = childPaths.iterator(); it.hasNext(); )
    {
      CommitGraphPath path = (CommitGraphPath)it.next();
      DiffNode node = findParentNode(path);
      result.add(node);
    }
    return Collections.unmodifiableSet(result);
  }

  // Returns the node that precedes this one on the given path.
  private DiffNode findParentNode(CommitGraphPath path) {
    DiffNode parent = null;

    for(Iterator it = path.getNodes().iterator(); it.hasNext(); )
    {
      DiffNode node = (DiffNode)it.next();
      if(node == this)
        break;
      parent = node;
    }

    // Reached when this node is the first element of the path, so nothing precedes it.
    if(parent == null)
      throw new CheckFailedException((new StringBuilder()).append("Failed to find child for commit ").append(getRefName()).append(" on path ").append(path).toString());
    else
      return parent;
  }

  @Override
  public int getDepth() {
    // Counts incoming paths, not a distance; a commit whose two children each handed it one path
    // gives 2.
    return childPaths.size();
  }

  @Override
  public List getEdges() {
    // Paths on which this node is last add nothing, so the result can be shorter than paths.
    List result = new ArrayList(paths.size());
    for(Iterator it = paths.iterator(); it.hasNext(); )
    {
      CommitGraphPath path = (CommitGraphPath)it.next();
      DiffNode nextNode = withInfo(path);
      if(nextNode != null)
        result.add(nextNode);
    }
    return Collections.unmodifiableList(result);
  }

  // Returns the node that follows this one on the given path, or null.
  @Override
  public DiffNode withInfo(CommitPath path)
  {
    // For a path [A, B, C] called on B, passed turns true at B and C is returned; called on C, the
    // loop ends and null is returned.
    boolean passed = false;
    for(Iterator it = path.getNodes().iterator(); it.hasNext(); )
    {
      DiffNode node = (DiffNode)it.next();
      if(node == this)
      {
        passed = true;
      } else
      if(passed)
        return node;
    }

    return null;
  }

  @Override
  public int getSequence() {
    // Number of paths in this node's own list.
    return paths.size();
  }

  void freeze()
  {
    // Views over the same collections; later adds through getMutablePaths or getPathList throw
    // UnsupportedOperationException.
    childPaths = Collections.unmodifiableSet(childPaths);
    paths = Collections.unmodifiableList(paths);
  }

  /**
   * Equality and hashCode use the commit id and pushedRef, so setPushedRef changes both, and two
   * nodes for one commit differ when only one has a pushed reference.
   */
  public boolean equals(Object o)
  {
    if(this == o)
      return true;
    if(o == null || getClass() != o.getClass())
      return false;
    CommitGraphNode gsCommitGraphNode = (CommitGraphNode)o;
    if(!commitId.equals(gsCommitGraphNode.commitId))
      return false;
    return pushedRef == null ? gsCommitGraphNode.pushedRef == null : pushedRef.equals(gsCommitGraphNode.pushedRef);
  }

  public int hashCode()
  {
    int result = commitId.hashCode();
    result = 31 * result + (pushedRef == null ? 0 : pushedRef.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return (new StringBuilder()).append("CommitGraphNode[").append(commitId).append(" ").append(isDeleted() ? ((Object) (pushedRef)) : "not pushed").append(']').toString();
  }
}
