/*
 * A queue of pending tasks, plus deleteFile and createDirectory, which change the disk. EMPTY
 * records no tasks and runs none.
 */
package org.tmatesoft.translator.tasks;

import java.io.File;

import org.tmatesoft.translator.util.TranslatorException;

public interface TaskQueue {
    TaskQueue EMPTY = new NullTaskStack();

    void push(Task task);

    void runAll() throws TranslatorException;
    boolean hasTasks();
    void deleteFile(File file) throws TranslatorException;
    File createDirectory(File directory) throws TranslatorException;
}
