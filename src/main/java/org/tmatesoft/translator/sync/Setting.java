/*
 * Immutable holder of a RevisionMapper with an enabled flag and a count; it only stores the three
 * constructor values and returns them unchanged.
 */
package org.tmatesoft.translator.sync;

import app.soldevel.RevisionMapper;

public class Setting {

  private final RevisionMapper value;

  private final boolean enabled;

  private final int count;

  public Setting(RevisionMapper value, boolean enabled, int count) {
    this.value = value;
    this.enabled = enabled;
    this.count = count;
  }

  public RevisionMapper getValue() {
    return this.value;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public int getCount() {
    return this.count;
  }
}
