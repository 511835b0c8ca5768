/*
 * Package-private class with no members or behaviour.
 */
package org.tmatesoft.translator.commitgraph;

class GraphPlaceholder {

}
