/*
 * Walk listener that sorts changed entries into three lists owned by the commit operation. It
 * compares the entry URL (taken from side 1 when side 0 is missing) with the attribute and ignore
 * file names, and compares the walk name with .gitsvnextmodules. For a changed .gitsvnextmodules
 * file, it parses the old and new blobs through the owner's repository and records the parent
 * directory of every external they declare. Nothing happens when an entry ends.
 */
package app.repo.ops;

import java.util.List;

import app.soldevel.ExternalDefinition;
import app.soldevel.PathUtils;
import app.soldevel.SubmoduleList;
import app.errors.RepoException;

/**
 * Collects the parent directories of changed attribute and ignore files, and
 * of the externals listed in changed .gitsvnextmodules files.
 *
 */
class AttributeFileVisitor implements WalkListener
{
    final CommitOperation owner;
    final List forcedFiles;
    final List ignoredFiles;
    final List subtreeFiles;

    AttributeFileVisitor(CommitOperation owner, List l, List forcedFiles,
            List modifiedSubtrees)
    {
        this.owner = owner;
        // The second argument goes to forcedFiles and the parameter named forcedFiles goes to
        // ignoredFiles, so callers must pass the attribute list second and the ignore list third.
        this.forcedFiles = l;
        this.ignoredFiles = forcedFiles;
        this.subtreeFiles = modifiedSubtrees;
    }

    @Override
    public void begin(CommitPair p) throws RepoException
    {
        SubmoduleRecord a = p.getEntry(0);
        SubmoduleRecord b = p.getEntry(1);
        String path = a.isMissing() ? b.getUrl() : a.getUrl();

        if (".gitattributes".equals(path) ||
                ".gitsvnattributes".equals(path))
        { forcedFiles.add(PathUtils.parentPath(p.getName())); }
        else if (".gitignore".equals(path))
        { ignoredFiles.add(PathUtils.parentPath(p.getName())); }
        else if (".gitsvnextmodules".equals(p.getName()))
        {
            ObjectRef oldRef = a.getCommit();

            // A side without a commit is skipped, so an added or deleted .gitsvnextmodules file
            // contributes only the externals of the side that exists. An external present in both
            // versions is added twice.
            if (oldRef != null)
            {
                SubmoduleList list = new SubmoduleList();
                list.parseBytes(owner.repo.readBlob(oldRef), owner.repo.getSvnUrlMapper());

                for (ExternalDefinition i : list)
                {
                    String subtreePath = i.getPath();

                    subtreeFiles.add(PathUtils.parentPath(subtreePath));
                }
            }

            ObjectRef newRef = b.getCommit();

            if (newRef != null)
            {
                SubmoduleList newList = new SubmoduleList();
                newList.parseBytes(owner.repo.readBlob(newRef), owner.repo.getSvnUrlMapper());

                for (ExternalDefinition i : newList)
                {
                    String subtreePath = i.getPath();

                    subtreeFiles.add(PathUtils.parentPath(subtreePath));
                }
            }
        }
    }

    /**
     * All of the work happens in begin.
     */
    @Override
    public void end(CommitPair p)
    {
    }
}
