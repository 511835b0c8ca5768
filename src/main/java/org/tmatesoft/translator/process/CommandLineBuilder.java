/*
 * Collects a command name, arguments, options, input text and properties, then builds a
 * CommandLine from them directly instead of parsing an argument array. An option is added by its
 * prefixed name, followed by its value when it takes one.
 */
package org.tmatesoft.translator.process;

import app.soldevel.Check;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CommandLineBuilder {

  private String commandName = null;
  private List arguments = new ArrayList();
  /**
   * Defaults to "" rather than null, so a built CommandLine returns "" from getDescription without
   * reading standard input.
   */
  private String input = "";
  private Properties properties = new Properties();

  public String getCommandName() {
    return this.commandName;
  }

  public void setCommandName(String commandName) {
    this.commandName = commandName;
  }

  public void addOption(Option option) {
    // Check.check ties each add method to the option kind: addOption takes options without an
    // argument, and addOptionWithValue takes options with one.
    Check.check(!option.hasArgument());
    this.arguments.add(option.getPrefixedName());
  }

  public void addOptionWithValue(Option option, String value) {
    Check.check(option.hasArgument());
    this.arguments.add(option.getPrefixedName());
    this.arguments.add(value);
  }

  public void addArgument(String argument) {
    this.arguments.add(argument);
  }

  public String getInput() {
    return this.input;
  }

  public void setInput(String input) {
    this.input = input;
  }

  public void setProperty(String name, String value) {
    properties.setProperty(name, value);
  }

  /**
   * The list and properties are handed over as they are, so later calls on this builder also
   * change the built CommandLine.
   */
  public CommandLine build() {
    return new CommandLine(this.commandName, this.arguments, this.input, properties);
  }

}
