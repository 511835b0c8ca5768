/*
 * Abstract callbacks a property handler implements. handles picks the property names it owns,
 * onProperty delivers a name and value for a path, getProperties returns a property map for a
 * path, and filterContent may replace a file's content stream. All but handles and setEnabled
 * receive the EditContext and path being processed.
 */
package app.git.attributes;

import app.repo.tree.EditContext;
import app.errors.RepoException;

import java.io.InputStream;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public abstract class PropertyHandler {
    public abstract boolean handles(String name);

    public abstract void onCheckout(EditContext editContext, String path) throws RepoException;

    public abstract Map getProperties(EditContext editContext, String path) throws RepoException;

    public abstract void onScan(EditContext editContext, String path, boolean incremental) throws RepoException;

    public abstract void onProperty(EditContext editContext, String path, String name, SVNPropertyValue value) throws RepoException;

    public abstract void onUpdate(EditContext editContext, String path) throws RepoException;

    public abstract void onRemove(EditContext editContext, String path) throws RepoException;

    public abstract void onEntry(EditContext editContext, String path);

    public abstract void setEnabled(boolean enabled);

    public abstract void onPrepare(EditContext editContext, String path);

    public abstract InputStream filterContent(EditContext editContext, String path, InputStream content) throws RepoException;
}
