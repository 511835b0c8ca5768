/*
 * Pairs a fixed ReferenceCommand and its owning CommitProcessor with a set of commands that can be
 * replaced. The set stays null until setCommands is called.
 */
package org.tmatesoft.translator.command2;

import java.util.Set;

class CommandSetHolder {

    final CommitProcessor owner;

    private Set commands;
    private final ReferenceCommand command;

    public CommandSetHolder(CommitProcessor owner, ReferenceCommand command) {
        this.owner = owner;
        this.command = command;
    }

    public Set getCommands() {
        return commands;
    }

    public void setCommands(Set commands) {
        this.commands = commands;
    }

    public ReferenceCommand getCommand() {
        return command;
    }
}
