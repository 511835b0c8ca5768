/*
 * A task that renames source to target through SVNFileUtil.rename and rethrows SVNException as
 * TranslatorException. TaskStack.moveChildren pushes one with the paths swapped to move a child
 * back.
 */
package org.tmatesoft.translator.tasks;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class RenameTask implements Task {
    private final File source;
    private final File target;

    public RenameTask(File source, File target) {
        this.source = source;
        this.target = target;
    }

    public void run() throws TranslatorException {
        try {
            SVNFileUtil.rename(source, target);
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        }
    }
}
