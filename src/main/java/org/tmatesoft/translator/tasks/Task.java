/*
 * A unit of work that a TaskQueue holds and runs.
 */
package org.tmatesoft.translator.tasks;

import org.tmatesoft.translator.util.TranslatorException;

public interface Task {
    void run() throws TranslatorException;
}
