/*
 * Declares a package-private class with no fields or methods.
 */
package org.tmatesoft.translator.change;

class EmptyBranchMarker {
}
