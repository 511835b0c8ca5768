/*
 * Couples a CommitInfo with a list of ReferenceCommands and forwards revision, author and date
 * formatting to the info. Equality and hashing use both parts. toString and describeBriefly render
 * the commands through each command's describe, with and without merge info.
 */
package org.tmatesoft.translator.command2;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.author.LogOptions;
import org.tmatesoft.translator.sync.RepositoryContext;

public class CommitTask {

    private final CommitInfo info;
    private final List commands;

    public CommitTask(CommitInfo info, List commands) {
        this.info = info;
        this.commands = commands;
    }

    public String formatRevision(RepositoryContext repositoryContext) {
        return info.formatRevision(repositoryContext);
    }

    public String formatAuthor(LogOptions authorInfo) {
        return info.formatAuthor(authorInfo);
    }

    public Date getDate() {
        return info.getDate();
    }

    public List getCommands() {
        return commands;
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        CommitTask that = (CommitTask)o;
        // List equality is order-sensitive, so the same commands in another order make the tasks
        // unequal.
        if(!commands.equals(that.commands)) {
            return false;
        }
        if(!info.equals(that.info)) {
            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal tasks hash alike.
        int result = info.hashCode();
        result = 31 * result + commands.hashCode();
        return result;
    }

    public String toString() {
        return describe(true);
    }

    public String describeBriefly() {
        return describe(false);
    }

    /**
     * Full or brief output differs only in how each command describes itself.
     */
    private String describe(boolean fullDescription) {
        StringBuilder description = new StringBuilder();
        description.append("CommitTask[");
        description.append("info=").append(info);
        description.append(", commands=").append(describeCommands(fullDescription));
        description.append(']');
        return description.toString();
    }

    /**
     * Every command is followed by ", ", so the text keeps a trailing separator. An empty list
     * gives an empty string.
     */
    private String describeCommands(boolean fullDescription) {
        StringBuilder builder = new StringBuilder();
        for(Iterator iterator = commands.iterator(); iterator.hasNext();) {
            ReferenceCommand command = (ReferenceCommand)iterator.next();
            builder.append(command.describe(fullDescription)).append(", ");
        }

        return builder.toString();
    }
}
