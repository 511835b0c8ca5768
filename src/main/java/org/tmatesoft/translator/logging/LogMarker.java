/*
 * Declares an empty package-private class with no fields, methods or constructor code.
 */
package org.tmatesoft.translator.logging;

class LogMarker {
}
