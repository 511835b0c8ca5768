/*
 * Kinds of reference change, rendered as created, deleted or replaced in commit descriptions.
 */
package org.tmatesoft.translator.change;

enum ChangeType {

    CREATION,

    DELETION,

    UPDATE,

}
