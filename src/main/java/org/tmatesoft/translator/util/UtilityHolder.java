/*
 * Declares an empty package-private class with no members of its own.
 */
package org.tmatesoft.translator.util;

class UtilityHolder {
}
