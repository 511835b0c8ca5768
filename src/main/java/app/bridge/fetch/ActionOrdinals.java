/*
 * Maps each EditAction ordinal to a fixed case number, so switch code does not depend on the
 * declaration order of the constants.
 */
package app.bridge.fetch;

class ActionOrdinals
{
    // maps EditAction ordinals to switch case numbers
    static final int[] actionCases = new int[EditAction.values().length];

    static {
        // Each assignment has its own try, so a constant missing at run time leaves its slot at
        // zero instead of failing class initialization. With OPEN=0, ADD=1 and CHANGE_PROPERTY=2,
        // the array ends up as [2, 1, 3].
        try {
            actionCases[EditAction.ADD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            actionCases[EditAction.OPEN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            actionCases[EditAction.CHANGE_PROPERTY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
