package app.attributes;

/**
 * Directory tree entry.
 */
public class DirectoryNode extends RuleFile {
  /**
   * Construct a new directory object.
   */
  public DirectoryNode() {
  }

  /**
   * @param name  name of the new directory node
   */
  public DirectoryNode(String name) {
    // An empty name is used for a new node when no directory matches.
    super(name);
  }
}
