/*
 * Lists three kinds of logged change: empty directory, deletion, changed property value.
 */
package app.git.attributes;

enum LogChangeType {
    LOG_EMPTY_DIRECTORY,
    LOG_DELETED,
    CHANGED_PROPERTY_VALUE
}
