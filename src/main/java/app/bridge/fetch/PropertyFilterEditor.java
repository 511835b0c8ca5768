package app.bridge.fetch;

import java.util.HashSet;
import java.util.Set;

import app.errors.RepoException;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * PropertyFilterEditor passes directory and file property changes to a
 * {@link FileSink}, skipping {@code svn:executable} and a fixed set of
 * {@code svn:wc} and {@code svn:entry} properties.
 */
public class PropertyFilterEditor extends NoOpEditor {
    /** Provides the current path. Not null. */
    private final FanoutEditor target;
    /** Filtered property names. Not null. */
    private final Set ignoredProperties;
    /** Receives property changes. Not null. */
    private final FileSink sink;
        
    public PropertyFilterEditor(FanoutEditor next, FileSink out) {
        target = next;
        sink = out;
        // Names are matched exactly. Other svn:wc or svn:entry properties are passed on.
        ignoredProperties = new HashSet();
        ignoredProperties.add("svn:executable");
        ignoredProperties.add("svn:wc:ra_dav:version-url");
        ignoredProperties.add("svn:entry:committed-rev");
        ignoredProperties.add("svn:entry:last-author");
        ignoredProperties.add("svn:entry:uuid");
        ignoredProperties.add("svn:entry:committed-date");
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws RepoException {
        if (ignoredProperties.contains(name)) {
            return;
        }
        // The path comes from the fanout editor's current path. The flag is false here and true
        // for file properties.
        sink.markAbsent(false,
                            target.getCurrentPath(), name,
                            SVNPropertyValue.getPropertyAsString(value));
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws RepoException {
        if (ignoredProperties.contains(name)) {
            return;
        }
        // The path argument is not used; the property is attributed to the fanout editor's current
        // path.
        sink.markAbsent(true,
                            target.getCurrentPath(), name,
                            SVNPropertyValue.getPropertyAsString(value));
    }
}
