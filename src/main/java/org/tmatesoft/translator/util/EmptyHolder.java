/*
 * Package-private class with no members, state or behaviour.
 */
package org.tmatesoft.translator.util;

class EmptyHolder {
}
