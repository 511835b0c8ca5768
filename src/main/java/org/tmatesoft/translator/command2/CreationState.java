/*
 * Flag saying whether a reference modification creates the reference.
 */
package org.tmatesoft.translator.command2;

public enum CreationState {

    CREATE, NOT_CREATE;
}
