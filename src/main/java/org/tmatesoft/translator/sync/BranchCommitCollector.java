/*
 * Collects into a RefSnapshot the commit that each Git ref points at, for refs that map to a known
 * branch entry. loadGraph filters the context's refs step by step: names in ignoredRefs, refs with
 * no layout spec, specs without a RefEntry in the repository context, refs that resolve to no
 * object, and objects that are not commits are skipped, and every remaining pair goes to one
 * EntryIndexBuilder.
 */
package org.tmatesoft.translator.sync;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import app.soldevel.RepoContext;
import app.soldevel.Layout;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import app.errors.RepoException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.tmatesoft.translator.commitgraph.EntryIndexBuilder;
import org.tmatesoft.translator.commitgraph.GraphLoader;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.logging.ErrorLog;

public class BranchCommitCollector implements GraphLoader {

    private final RepositoryContext repository;

    public BranchCommitCollector(RepositoryContext repository) {
        this.repository = repository;
    }

    public RefSnapshot loadGraph(RepoContext context) throws RepoException {
        ObjectDatabase db = context.getRepository().getObjectDatabase();
        EntryIndexBuilder builder = new EntryIndexBuilder();
        Layout layout = repository.getMapping();

        for (BranchName branch : (Collection<BranchName>) context.listRefs()) {
            if (ignoredRefs.contains(branch.getName())) {
                continue;
            }

            Branch binding = layout.findSpecForPath(branch);
            if (binding == null) {
                continue;
            }

            RefEntry mapping = repository.getRefByName(binding.getPath());
            if (mapping == null) {
                continue;
            }
            ObjectRef ref = context.findBlob(branch);
            if (ref == null) {
                continue;
            }

            // Starting at OBJ_BAD means a failed open is logged and then dropped by the commit
            // check below, instead of aborting the whole load.
            int type = Constants.OBJ_BAD;
            try {
                type = db.open(ref.getObjectId()).getType();
            } catch (IOException ex) {
                ErrorLog.getInstance().logThrowable(
                        ex,
                        "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object",
                        branch,
                        mapping,
                        ref
                );
            }
            // Tags and other non-commit objects are skipped without logging.
            if (!(type == Constants.OBJ_COMMIT)) {
                continue;
            }
            builder.addEntry(mapping, ref);
        }
        return builder.build();
    }

    /**
     * Matched against branch.getName() before any layout lookup; the set is public and shared by
     * all instances.
     */
    public static final Set<String> ignoredRefs = new SpecialRefNames();
}
