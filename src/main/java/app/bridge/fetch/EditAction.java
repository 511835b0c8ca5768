/*
 * The three kinds of edit step: open, add, property change.
 */
package app.bridge.fetch;

enum EditAction
{
    OPEN,
    ADD,
    CHANGE_PROPERTY
}
