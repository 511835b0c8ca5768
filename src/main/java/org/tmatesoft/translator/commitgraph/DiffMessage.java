/*
 * Wraps a message template as a ChangeKind for CommitDiffTask's progress report.
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.ChangeKind;

final class DiffMessage extends ChangeKind {

    DiffMessage(String value) {
        super(value);
    }

}
