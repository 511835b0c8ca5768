/*
 * Keeps gitlink entries out of a tree while it is scanned and puts them back on checkout. onScan
 * walks the cursor, records every GITLINK entry under its joined path and then overwrites each one
 * with the default record. onCheckout later restores a recorded entry at a matching direct child
 * and removes it from the map. onScan must run first for anything to be restored, and each
 * recorded link is restored at most once.
 */
package app.git.attributes;

import app.soldevel.PathUtils;
import app.errors.RepoException;
import app.repo.ops.NodeKind;
import app.repo.ops.SubmoduleRecord;
import app.repo.tree.EditContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class ContentHandler
    extends AbstractNoOpHandler
{
    /**
     * Maps full path (the scanned path joined with the entry's url) to the saved record. onScan
     * fills it and onCheckout drains it.
     */
    private final Map gitlinks = new HashMap();

    public boolean handles(String path)
    {
        return false;
    }

    public void onCheckout(EditContext walker, String path)
        throws RepoException
    {
        for (Iterator it = gitlinks.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            String linkPath = (String)entry.getKey();
            SubmoduleRecord entry2 = (SubmoduleRecord)entry.getValue();
            if (!PathUtils.isPathPrefix(linkPath, path, true))
                continue;
            String remaining = PathUtils.relativize(path, linkPath);
            // Only a single remaining component is handled here. A remainder containing '/'
            // belongs to a deeper directory, and the entry stays in the map.
            if (remaining == null || remaining.length() == 0 || remaining.contains("/"))
                continue;
            walker.setName(remaining);
            // An entry already present at that name is kept, and the saved record only fills an
            // empty slot. The link leaves the map either way.
            if (walker.getEntry().isMissing())
                walker.setEntry(entry2);
            it.remove();
        }

        walker.setName(null);
    }

    public Map getProperties(EditContext walker, String path)
    {
        return SubmoduleRecord.NO_PROPERTIES;
    }

    public void onScan(EditContext walker, String path, boolean recursive)
        throws RepoException
    {
        List gitlinkUrls = new ArrayList();
        walker.reset();
        do
        {
            walker.advance();
            SubmoduleRecord entry = walker.getEntry();
            // A missing entry ends the listing. Only then are the collected names overwritten, so
            // the edits do not disturb the scan, and the cursor is reset afterwards.
            if (entry.isMissing())
            {
                for (Iterator it = gitlinkUrls.iterator(); it.hasNext();)
                {
                    String url = (String)it.next();
                    walker.setName(url);
                    walker.setEntry(SubmoduleRecord.DEFAULT);
                }

                walker.reset();
                return;
            }
            if (entry.getState() != NodeKind.GITLINK)
                continue;
            gitlinkUrls.add(entry.getUrl());
            gitlinks.put(PathUtils.joinPath(path, entry.getUrl()), entry);
        } while (true);
    }

    public void onProperty(EditContext walker, String path, String propertyName, SVNPropertyValue value)
    {
    }
}
