/*
 * Base for translator operations: it holds the repository context and exposes its configuration,
 * working directory and environment, while subclasses supply execute. The options, mode and extras
 * fields are optional; their getters substitute empty or no-op defaults while a field is null.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.tmatesoft.translator.command.ConfigurationListener;
import org.tmatesoft.translator.command.ImportCommand;
import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class TranslatorBase {

  protected static final String ENCODING = "UTF-8";

  private final AbstractRepository context;
  
  private TaskQueue options;
  private ConfigurationListener mode;
  private CommandContext extras;

  protected TranslatorBase(AbstractRepository context) {
    this.context = context;
  }

  protected AbstractRepository getContext() {
    return context;
  }

  public abstract void execute() throws TranslatorException;

  public Configuration getConfig() {
    return context.getPaths();
  }

  public File getWorkingDir() {
    return context.getRootDirectory();
  }

  public Environment getLogger() {
    return context.getEnvironment();
  }

  public TaskQueue getOptions() {
    // A null field reads as TaskQueue.EMPTY, and getMode and getExtras follow the same rule with
    // their own defaults.
    return options == null ? TaskQueue.EMPTY : options;
  }

  /**
   * Returns this so setters can be chained, as resetDefaults does; setExtras returns nothing and
   * cannot be chained.
   */
  public TranslatorBase setOptions(TaskQueue options) {
    this.options = options;
    return this;
  }

  public ConfigurationListener getMode() {
    return mode == null ? ConfigurationListener.NO_OP_LISTENER : mode;
  }

  public TranslatorBase setMode(ConfigurationListener mode) {
    this.mode = mode;
    return this;
  }

  public CommandContext getExtras() {
    return extras == null ? CommandContext.NONE : extras;
  }

  public void setExtras(CommandContext extras) {
    this.extras = extras;
  }

  /**
   * Resets only options and mode; extras keep whatever was set.
   */
  public TranslatorBase resetDefaults() {
    return setOptions(TaskQueue.EMPTY).setMode(ConfigurationListener.NO_OP_LISTENER);
  }

  /**
   * The base version ignores the command and changes nothing.
   */
  public TranslatorBase configure(ImportCommand command) {
    return this;
  }

  /**
   * Falls back to "localhost" when the lookup fails, returns null, or yields a name without a dot:
   * "build01" becomes "localhost", while "build01.example.org" is returned as is.
   */
  protected static String getLocalHostName() {
    String localhost = "localhost";
    try {
      InetAddress address = InetAddress.getLocalHost();
      if (address == null) {
        return localhost;
      }

      String hostname = address.getHostName();
      if (hostname == null) {
        return localhost;
      }

      if (!hostname.contains(".")) {
        return localhost;
      }

      return hostname;
    } catch (UnknownHostException e) {
      return localhost;
    }
  }

}
