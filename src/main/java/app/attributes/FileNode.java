package app.attributes;

/**
 * File tree entry.
 */
public class FileNode extends RuleFile {
  /**
   * Construct a new file object.
   */
  public FileNode() {
  }

  /**
   * @param name  name of the new file node
   */
  public FileNode(String name) {
    // An empty name is used when no matching directory exists.
    super(name);
  }
}
