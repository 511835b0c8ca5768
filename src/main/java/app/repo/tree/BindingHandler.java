/*
 * Passes through every property name except a fixed set of Subversion entry and working-copy
 * metadata, forwarding incoming property values to a NodeBinding and serving stored properties
 * from a PropertyMap. Content streams pass through unchanged, and every lifecycle callback except
 * onProperty does nothing, so the writer and reader are the only state it uses.
 */
package app.repo.tree;

import app.errors.RepoException;
import app.repo.ops.SubmoduleRecord;
import app.git.attributes.NodeBinding;
import app.git.attributes.PropertyHandler;
import app.git.attributes.PropertyMap;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class BindingHandler extends PropertyHandler {
    // Entry properties that are not handled by this class.
    private static final Collection hiddenProperties = new LinkedList();

    private final PropertyMap reader;
    private final NodeBinding writer;

    public BindingHandler(NodeBinding writer, PropertyMap reader) {
        this.writer = writer;
        this.reader = reader;
    }

    static {
        // Filled once when the class loads; names are matched whole with equals, so svn:entry:uuid
        // is hidden but svn:entry:uuidx stays visible.
        hiddenProperties.add("svn:wc:ra_dav:version-url");
        hiddenProperties.add("svn:entry:committed-rev");
        hiddenProperties.add("svn:entry:last-author");
        hiddenProperties.add("svn:entry:uuid");
        hiddenProperties.add("svn:entry:committed-date");
    }

    public static boolean isVisibleName(String name) {
        return !hiddenProperties.contains(name);
    }

    @Override
    public boolean handles(String name) {
        return isVisibleName(name);
    }

    @Override
    public InputStream filterContent(EditContext node, String name, InputStream inputStream) {
        return inputStream;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void onCheckout(EditContext node, String name) {
    }

    @Override
    public void onEntry(EditContext node, String name) {
    }

    @Override
    public void onPrepare(EditContext node, String name) {
    }

    @Override
    public void onScan(EditContext node, String name, boolean x) {
    }

    @Override
    public void onRemove(EditContext node, String name) {
    }

    @Override
    public void onUpdate(EditContext node, String name) {
    }

    @Override
    public void onProperty(EditContext node, String name, String property, SVNPropertyValue value) throws RepoException {
        final SubmoduleRecord record = node.getEntry();
        boolean isFile = record.getState().isFile();
        // The file flag comes from the node's current entry, not from the property name; a failure
        // in getEntry propagates as RepoException.
        this.writer.setProperty(isFile, name, property, value);
    }

    @Override
    public Map getProperties(EditContext node, String name) {
        // Properties are looked up by the name argument alone; the node is not consulted.
        return reader.getOrCreate(name);
    }
}
