/*
 * Pairs a CommitTask with the list stored beside it. isSuccessful always returns true. Equality
 * and hashing use both fields, and toString prints the task and the list.
 */
package org.tmatesoft.translator.command2;

import java.util.List;

public class TaskResult {

    private final CommitTask task;
    private final List svnInfo;

    public TaskResult(CommitTask task, List svnInfo) {
        this.task = task;
        this.svnInfo = svnInfo;
    }

    public CommitTask getTask() {
        return task;
    }

    public List getSvnInfo() {
        return svnInfo;
    }

    public boolean isSuccessful() {
        return true;
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        TaskResult that = (TaskResult)o;
        // Compares the lists first and then the tasks through CommitTask.equals, so any change in
        // list order makes the results unequal.
        if(!svnInfo.equals(that.svnInfo)) {
            return false;
        }
        if(!task.equals(that.task)) {
            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        int result = task.hashCode();
        result = 31 * result + svnInfo.hashCode();
        return result;
    }

    public String toString() {
        StringBuilder description = new StringBuilder();
        description.append("TaskResult");
        description.append("[task=").append(task);
        description.append(", svn info=").append(svnInfo);
        description.append(']');
        return description.toString();
    }
}
