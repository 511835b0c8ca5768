/*
 * Keeps an undo log for file system changes. deleteFile, createDirectory and moveChildren change
 * the disk first and push a task only after that change succeeds, so a failed step leaves nothing
 * to undo.
 */
package org.tmatesoft.translator.tasks;

import app.soldevel.Check;
import app.soldevel.IoUtils;
import app.errors.RepoException;

import java.io.File;
import java.util.Stack;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.TranslatorException;

// Each change made here pushes a task that reverts it; runAll reverts them in reverse order.
public class TaskStack implements TaskQueue {
    private final Stack tasks = new Stack<Task>();

    public void push(Task task) {
        tasks.push(task);
    }

    /**
     * Each task is popped before it runs, so a task that throws is gone while older tasks stay on
     * the stack.
     */
    public void runAll() throws TranslatorException {
        while (hasTasks()) {
            ((Task) tasks.pop()).run();
        }
    }

    public boolean hasTasks() {
        return !tasks.isEmpty();
    }

    /**
     * A regular file at the path is rejected, and an existing directory is left alone with nothing
     * recorded. Any other path goes to IoUtils.deleteFile and gets a DeleteTask.
     */
    public void deleteFile(File file) throws TranslatorException {
        if (file.isFile()) {
            throw ConfigurationException.createFormatted("Directory '%s' is obstructed by a file with the same name", file);
        } else if (!file.isDirectory()) {
            try {
                IoUtils.deleteFile(file);
            } catch (RepoException e) {
                throw TranslatorException.createFromCause(e);
            }
            push(new DeleteTask(file));
        }
    }

    public File createDirectory(File directory) throws TranslatorException {
        try {
            // A directory that already existed gets no DeleteTask, so this call never records
            // removal of something it did not create.
            if (!directory.exists()) {
                IoUtils.ensureDirectory(directory);
                push(new DeleteTask(directory));
            }
            return directory;
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Example: with source /a holding sub, x and y, and target /a/sub, x moves to /a/sub/x and y
     * to /a/sub/y, while sub is skipped because children are matched against the target's name
     * only. Each move pushes a RenameTask back. A source that is not a directory does nothing.
     */
    public void moveChildren(File source, File target) throws TranslatorException {
        if (!source.isDirectory()) return;
        Check.check(target.isDirectory());

        String targetName = target.getName();
        for (File child : IoUtils.listFilesSorted(source)) {
            String childName = child.getName();
            if (!targetName.equals(childName)) {
                File newChild = new File(target, childName);
                try {
                    SVNFileUtil.rename(child, newChild);
                } catch (SVNException e) {
                    throw TranslatorException.createFromCause(e);
                }
                push(new RenameTask(newChild, child));
            }
        }
    }
}
