/*
 * Two constants naming where a log is taken from: the translation root or the branches binding.
 */
package org.tmatesoft.translator.sync;

public enum LogType {

    FROM_TRANSLATION_ROOT,
    FROM_BRANCHES_BINDING

}
