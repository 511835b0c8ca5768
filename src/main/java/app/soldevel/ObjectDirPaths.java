/*
 * Builds File paths under an object directory: "info", "info/alternates" and "pack". Nothing is
 * created or checked on disk.
 */
package app.soldevel;

import java.io.File;

public class ObjectDirPaths {

  public ObjectDirPaths(File dir) {
    this.dir = dir;
  }

  public File getInfoDir() {
    return new File(dir, "info");
  }

  public File getAlternatesFile() {
    return new File(getInfoDir(), "alternates");
  }

  public File getPackDir() {
    return new File(dir, "pack");
  }

  private final File dir;
}
