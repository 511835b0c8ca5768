/*
 * The do-nothing TaskQueue behind TaskQueue.EMPTY. Pushed tasks are dropped and runAll does
 * nothing, while deleteFile and createDirectory act on disk at once, so those changes cannot be
 * reverted through it.
 */
package org.tmatesoft.translator.tasks;

import app.soldevel.IoUtils;
import app.errors.RepoException;

import java.io.File;

import org.tmatesoft.translator.util.TranslatorException;

final class NullTaskStack implements TaskQueue {
    public void push(Task task) {
    }

    public void runAll() {
    }

    public boolean hasTasks() {
        return false;
    }

    public void deleteFile(File file) throws TranslatorException {
        IoUtils.deleteRecursively(file);
    }

    public File createDirectory(File directory) throws TranslatorException {
        try {
            IoUtils.ensureDirectory(directory);
            return directory;
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }
}
