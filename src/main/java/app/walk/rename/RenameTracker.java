/*
 * Finds renames and copies between two trees using JGit's RenameDetector. walk runs the builder
 * with a RenameEventListener that adds file pairs to the detector and fills changedPaths.
 * detectRenames then computes the result and fills renamedFrom (new path to old path) and oldIds
 * (new path to old object id). walk must come before detectRenames. The getters return the live
 * maps, which each detectRenames call clears and refills.
 */
package app.walk.rename;

import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.errors.RepoException;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.repo.tree.TreeBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RenameDetector;
import org.tmatesoft.svn.core.SVNException;

public class RenameTracker {
    final RenameDetector detector;
    private final HashMap renamedFrom;
    private final HashMap oldIds;
    final SortedSet changedPaths;

    static {
        // Runs once when the class loads and changes the default locale for the whole JVM, not
        // only for this class.
        Locale.setDefault(Locale.ENGLISH);
    }

    public RenameTracker(RepoContext workspace) {
        detector = new RenameDetector(workspace.getRepository());
        renamedFrom = new HashMap();
        oldIds = new HashMap();
        changedPaths = new TreeSet();
    }

    public HashMap getRenamedFrom() {
        return renamedFrom;
    }

    public HashMap getOldIds() {
        return oldIds;
    }

    public SortedSet getChangedPaths() {
        return changedPaths;
    }

    public void walk(TreeBuilder builder)
            throws RepoException, IOException, SVNException {
        // Rejects a builder that does not hold exactly two trees before any listener is installed.
        Check.requireEqualInts(2, builder.getCount());
        builder.setFlags(new RenameEventListener(this));
        builder.build();
    }

    boolean isRenameCandidate(SubmoduleRecord entry) {
        if (!entry.isMissing()) {
            NodeKind state = entry.getState();
            // Only present, file-kind entries that are not gitlinks qualify. Missing entries and
            // trees do not.
            return state != null && state.isFile() && state != NodeKind.GITLINK;
        } else {
            return false;
        }
    }

    public void addEntry(RenamedDiffEntry entry) {
        detector.add(entry);
    }

    public Map detectRenames()
            throws RepoException {
        renamedFrom.clear();
        oldIds.clear();
        List entries;
        try {
            entries = detector.compute();
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
        for (Iterator it = entries.iterator(); it.hasNext();) {
            DiffEntry entry = (DiffEntry) it.next();
            // Adds, deletes and modifications come back from compute but are not recorded; only
            // renames and copies are.
            if (entry.getChangeType() != DiffEntry.ChangeType.RENAME && entry.getChangeType() != DiffEntry.ChangeType.COPY)
                continue;
            String newPath = entry.getNewPath();
            renamedFrom.put(newPath, entry.getOldPath());
            oldIds.put(newPath, ObjectRef.wrap(entry.getOldId().toObjectId()));
        }

        return renamedFrom;
    }
}
