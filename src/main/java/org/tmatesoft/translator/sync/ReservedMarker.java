/*
 * Empty package-private class with no members or behavior.
 */
package org.tmatesoft.translator.sync;

class ReservedMarker {
}
