/*
 * Names three cleanup choices for SVN data, with no fields or behavior beyond the constants.
 */
package org.tmatesoft.translator.sync;

public enum SvnCleanupOption {

    DELETE_SVN_DIRECTORY,
    DELETE_SVN_REFS,
    DELETE_SVN_CONFIG_OPTIONS;

}
