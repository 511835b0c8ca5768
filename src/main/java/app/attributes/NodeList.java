/*
 * Keeps a walk's nodes in an ordered list of directory nodes: append adds at the end after a
 * path-prefix check against the last node, prepend adds at the front unchecked, and both reject
 * other node types through castNode.
 */
package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List of directory nodes.
 */
public class NodeList extends WalkNode {
  private final List nodes = new ArrayList();

  @Override
  public List getEntries() {
    // Returns the live list, so callers' edits change this walk.
    return nodes;
  }

  @Override
  public void append(RuleFile node) {
    // An empty list skips the prefix check; casting the last node is sound because castNode admits
    // only directory nodes.
    Check.check(nodes.size() == 0 ||
        PathUtils.isPathPrefix(node.getName(), ((DirectoryNode)nodes.get(nodes.size() - 1)).getName(), true));
    DirectoryNode entry = castNode(node);
    nodes.add(entry);
  }

  @Override
  public void prepend(RuleFile node) {
    DirectoryNode entry = castNode(node);
    nodes.add(0, entry);
  }

  private DirectoryNode castNode(RuleFile node) {
    if (!(node instanceof DirectoryNode)) {
      throw new IllegalArgumentException("Bad argument type");
    }
    return (DirectoryNode)node;
  }

}
