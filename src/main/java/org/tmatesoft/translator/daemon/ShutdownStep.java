/*
 * Describes a command named shutdown; the constructor ignores the process descriptor it is given.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ProcessDescriptor;

public class ShutdownStep implements CommandDescriptor {

    public ShutdownStep(@SuppressWarnings("unused") ProcessDescriptor process) {
    }

    @Override
    public String getName() {
        return "shutdown";
    }

}
