/*
 * A task that passes its file to IoUtils.deleteRecursively; its run declares no checked exception.
 */
package org.tmatesoft.translator.tasks;

import app.soldevel.IoUtils;

import java.io.File;

public class DeleteTask implements Task {
    private final File file;

    public DeleteTask(File file) {
        this.file = file;
    }

    public void run() {
        IoUtils.deleteRecursively(file);
    }
}
