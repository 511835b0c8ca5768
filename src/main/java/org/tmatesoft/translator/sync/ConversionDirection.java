/*
 * Names the two translation directions, each tied to a fixed lower-case string; fromName maps such
 * a string back to its constant.
 */
package org.tmatesoft.translator.sync;

public enum ConversionDirection {

  SVN_TO_GIT("svn-to-git"),

  GIT_TO_SVN("git-to-svn");

  /**
   * Does an exact, case-sensitive match on the name, so "SVN-TO-GIT", any unknown string or null
   * all return null.
   */
  public static ConversionDirection fromName(String value) {
    for (ConversionDirection direction : values()) {
      if (direction.getName().equals(value)) {
        return direction;
      }
    }

    return null;
  }


  private final String name;

  ConversionDirection(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
