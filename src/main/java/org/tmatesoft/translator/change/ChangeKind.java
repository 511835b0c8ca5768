/*
 * Lists the four kinds of change that FileChange records and that FileChange.combine folds
 * together.
 */
package org.tmatesoft.translator.change;

public enum ChangeKind {

    CREATION,
    MODIFICATION,
    DELETION,
    REPLACEMENT
}
