/*
 * Base for a runnable command that holds its process environment and parsed settings. It exposes
 * the environment's context as the log and its registry as console output. It also keeps a task
 * queue that the command can fill during execute and drain with flushCache.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.tasks.TaskStack;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractCommand {

  private final ProcessEnvironment environment;
  private final CommandDescriptor settings;
  protected TaskQueue cache;

  protected AbstractCommand(ProcessEnvironment environment, CommandDescriptor settings) {
    this.environment = environment;
    this.settings = settings;
    // The queue starts as a TaskStack. setCache can replace it, and flushCache runs whichever
    // queue is current at that moment.
    this.cache = new TaskStack();
  }

  public ProcessEnvironment getEnvironment() {
    return this.environment;
  }

  public CommandDescriptor getSettings() {
    return this.settings;
  }

  public Environment getLog() {
    return getEnvironment().getContext();
  }

  public ConsoleReporter getOutput() {
    return this.getEnvironment().getRegistry();
  }

  public abstract void execute() throws TranslatorException;

  public TaskQueue getCache() {
    return cache;
  }

  public void setCache(TaskQueue tasks) {
    this.cache = tasks;
  }

  public void flushCache() throws TranslatorException {
    getCache().runAll();
  }

}
