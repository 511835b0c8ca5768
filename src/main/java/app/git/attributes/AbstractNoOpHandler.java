/*
 * Gives a PropertyHandler whose update, remove, entry, enable and prepare callbacks do nothing and
 * whose content filter hands back the stream it receives. Those methods are final, so subclasses
 * cannot change them; only onScan, also empty here, and the members left abstract in
 * PropertyHandler can be overridden.
 */
package app.git.attributes;

import app.repo.tree.EditContext;

import app.errors.RepoException;

import java.io.InputStream;

/**
 * Invokes no operation for most methods.
 *
 */
public abstract class AbstractNoOpHandler extends PropertyHandler {
    @Override
    public final void onUpdate(EditContext ctx, String dummy) {
    }

    @Override
    public final void onRemove(EditContext ctx, String dummy) {
    }

    @Override
    public final void onEntry(EditContext ctx, String dummy) {
    }

    @Override
    public final void setEnabled(boolean dummy) {
    }

    @Override
    public final void onPrepare(EditContext ctx, String dummy) {
    }

    @Override
    public final InputStream filterContent(EditContext ctx, String dummy, InputStream content) {
        return content;
    }

    @Override
    public void onScan(EditContext ctx, String dummy, boolean recursive) throws RepoException {
    }
};
