/*
 * Empty class with no members or behavior.
 */
package org.tmatesoft.translator.b.selection;

class Marker {
}
