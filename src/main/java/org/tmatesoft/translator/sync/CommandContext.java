/*
 * Long operations poll checkCancelled, which may throw InternalException, to stop early; NONE is
 * the shared default.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.util.InternalException;

public interface CommandContext {

    void checkCancelled() throws InternalException;

    CommandContext NONE = new NoOpCompletion();

}
