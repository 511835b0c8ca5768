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
import org.tmatesoft.translator.mapping.CommitMap;
import org.tmatesoft.translator.mapping.CommitMapBuilder;
import org.tmatesoft.translator.mapping.CommitMapper;
import org.tmatesoft.translator.mapping.RefMapping;
import org.tmatesoft.translator.logging.ErrorLog;

public class BranchCommitCollector implements CommitMapper {

    private final RepositoryContext repository;

    public BranchCommitCollector(RepositoryContext repository) {
        this.repository = repository;
    }

    /**
     * A ref is added only when it is not ignored, has a branch binding and a mapping, resolves,
     * and points to a commit; refs that fail any of these are skipped.
     */
    public CommitMap collect(RepoContext context) throws RepoException {
        ObjectDatabase db = context.getRepository().getObjectDatabase();
        CommitMapBuilder builder = new CommitMapBuilder();
        Layout layout = repository.getLayout();

        for (BranchName branch : (Collection<BranchName>) context.getBranchNames()) {
            if (ignoredRefs.contains(branch.getValue())) {
                continue;
            }

            Branch binding = layout.findBranch(branch);
            if (binding == null) {
                continue;
            }

            RefMapping mapping = repository.getMapping(binding.getName());
            if (mapping == null) {
                continue;
            }
            ObjectRef ref = context.findRef(branch);
            if (ref == null) {
                continue;
            }

            int type = Constants.OBJ_BAD;
            try {
                // An object that cannot be opened is logged and stays OBJ_BAD, so it is skipped
                // instead of aborting the whole collection.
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
            if (!(type == Constants.OBJ_COMMIT)) {
                continue;
            }
            builder.add(mapping, ref);
        }
        return builder.build();
    }

    public static final Set<String> ignoredRefs = new IgnoredRefs();
}
