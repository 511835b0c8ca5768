/*
 * Gives a command its platform environment and console reporter, and lets it register a cancel
 * hook and later unblock it.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.util.Environment;

public interface ProcessEnvironment {

    public Environment getContext();

    public ConsoleReporter getRegistry();

    public void registerCancelHook();

    public void unblockCancelHook();
}
