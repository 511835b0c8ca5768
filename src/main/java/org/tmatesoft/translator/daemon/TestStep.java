/*
 * Describes a command named test; the constructor ignores the process descriptor it is given.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ProcessDescriptor;

public class TestStep implements CommandDescriptor {

    public TestStep(@SuppressWarnings("unused") ProcessDescriptor process) {
    }

    @Override
    public String getName() {
        return "test";
    }

}
