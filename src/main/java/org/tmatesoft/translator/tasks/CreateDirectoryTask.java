/*
 * A task that makes sure its directory exists through IoUtils.ensureDirectory. It rethrows
 * RepoException as TranslatorException to fit the Task contract.
 */
package org.tmatesoft.translator.tasks;

import app.soldevel.IoUtils;
import app.errors.RepoException;

import java.io.File;

import org.tmatesoft.translator.util.TranslatorException;

public class CreateDirectoryTask implements Task {
    private final File file;

    public CreateDirectoryTask(File file) {
        this.file = file;
    }

    public void run() throws TranslatorException {
        try {
            IoUtils.ensureDirectory(file);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }
}
