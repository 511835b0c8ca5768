/*
 * Package-private class that declares no members of its own.
 */
package org.tmatesoft.translator.process;

class ProcessHelper {
}
