/*
 * An empty package-private class that declares no fields or methods.
 */
package org.tmatesoft.translator.process;

class ProcessSupport {

}
