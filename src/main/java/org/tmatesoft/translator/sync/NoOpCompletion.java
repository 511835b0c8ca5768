/*
 * Command context whose cancellation check never throws, so work always continues.
 */
package org.tmatesoft.translator.sync;

final class NoOpCompletion implements CommandContext {
    @Override
    public void checkCancelled() {
    }


}
