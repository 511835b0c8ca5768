/*
 * Names a parsed command, so ProcessRegistry can find the factory that creates its process.
 */
package org.tmatesoft.translator.process;

public interface CommandDescriptor {

    public String getName();

}
