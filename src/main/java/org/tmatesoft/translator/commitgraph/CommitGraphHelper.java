/*
 * Package-private class with no fields or methods of its own.
 */
package org.tmatesoft.translator.commitgraph;

 class CommitGraphHelper {
}
