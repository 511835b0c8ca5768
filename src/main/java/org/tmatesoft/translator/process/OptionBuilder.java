/*
 * Fluent collector of a name, an enabled flag that starts as true, and a list of options. build
 * passes this builder to a new Command.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

public class OptionBuilder {

  private String name;
  private boolean enabled;
  List options = new ArrayList();

  public OptionBuilder() {
    this.enabled = true;
  }

  public String getName() {
    return this.name;
  }

  public OptionBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public OptionBuilder setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public OptionBuilder addOption(Option option) {
    this.options.add(option);
    return this;
  }

  public Command build() {
    return new Command(this);
  }

}
