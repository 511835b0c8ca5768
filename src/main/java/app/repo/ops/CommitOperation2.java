/*
 * Replays a set of commits onto rewritten parents and records, in the sequencer, which new commit
 * replaces each old one. execute either aborts a resumed run or prepares HEAD (locking its state,
 * backing up its log, pinning commits) before processCommits walks the sequencer. Each commit
 * whose parents were rewritten gets a merged tree and a copy with new parents via applyCommit,
 * recordCommit and createCommit. Afterwards HEAD is reset to the locked state, the hook is
 * reverted, the saved log is restored and the sequencer is rolled back. The skipRefUpdates,
 * retainState and hook settings change which of these steps run.
 */
package app.repo.ops;

import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.CommitRecord;
import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;
import app.soldevel.TreeMerger;
import app.errors.AbortException;
import app.errors.RepoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Replays commits onto rewritten parents, merging their trees and recording the old-to-new commit mapping.
 */
public class CommitOperation2 extends AbstractOperation {
	private final Request sequencer;
	private final FetchOptions reflogWriter;
	private boolean skipRefUpdates;
	private boolean retainState;
	private boolean resumeMode;
	private boolean backupCreated;
	private RefOp hook;

	/**
	 * With resume true, execute only runs abortSequence. The assignment after super overrides the
	 * false that initialize sets.
	 */
	public CommitOperation2(final RepoContext repo, final boolean resume, final FetchOptions reflogWriter) throws RepoException {
		super(repo);
		this.reflogWriter = reflogWriter;
		this.sequencer = new CommitFilter(repo);
		this.resumeMode = resume;
		this.hook = RefOp.NONE;
	}

	public CommitOperation2(final RepoContext repo, final ObjectRef source, final ObjectRef target, final FetchOptions reflogWriter) throws RepoException {
		this(repo, source, target, false, reflogWriter);
	}

	/**
	 * With combine, a temporary commit is written that carries source's metadata but has target as
	 * its parent, and it becomes the outer end of the range. When that outer end equals source,
	 * the sequencer starts with no range.
	 */
	public CommitOperation2(final RepoContext repo, final ObjectRef source
			, final ObjectRef target, final boolean combine, final FetchOptions reflogWriter) throws RepoException {
		super(repo);
		this.reflogWriter = reflogWriter;

		ObjectRef outerSource = target;

		if (combine) {
			CommitBuilder tmpCommit = BranchResolver.toCommitBuilder(repo.parseCommit(source));
			tmpCommit.setParentId(target.getObjectId());
			outerSource = repo.writeCommit(tmpCommit);
		}

		if (outerSource.equals(source)) {
			this.sequencer = new CommitFilter(repo);
		} else {
			// The object each branch resolves to is handed to the filter alongside the range.
			Collection<BranchName> tmpRefs = repo.listBranchRefs();
			Collection<ObjectRef> branchHeads = new ArrayList<>(tmpRefs.size());

			for (BranchName ref : tmpRefs) {
				branchHeads.add(repo.findBlob(ref));
			}
			this.sequencer = new CommitFilter(repo, source, outerSource, branchHeads);
			this.hook = RefOp.NONE;
		}
	}

	public CommitOperation2(final RepoContext repo, final Request sequencer, final FetchOptions reflogWriter) {
		super(repo);
		this.reflogWriter = reflogWriter;
		this.sequencer = sequencer;
		this.hook = RefOp.NONE;
	}

	@Override
	protected void execute(final ProgressMonitor monitor) throws RepoException {
		// A resumed run skips all replay and only undoes state through abortSequence.
		if (resumeMode) {
			abortSequence();
		} else {
			repo.findBlob(BranchName.HEAD);

			try {
				// A dirty sequencer means an earlier run stopped part-way, so the pending commit
				// is finished from the index before the loop continues.
				if (sequencer.isDirty()) {
					applyCurrentCommit();
				} else {
					RevisionTarget headState = repo.resolveBranchAlias(BranchName.HEAD);
					sequencer.setLock(headState);

					if (!skipRefUpdates) {
						reflogWriter.initialize(repo);
					}

					backupReflog();
					protectCommits();

					if (headState.isCommit()) {
						preventGc(headState.getCommit());
					}
				}

				hook.apply(sequencer);

				processCommits();
				writeReflog();

				hook.revert(sequencer);
				restoreReflog();
				sequencer.rollback();
			} finally {
				// State is flushed when it is retained or the sequence left nothing pending. With
				// retainState false and work still pending, nothing is flushed here.
				if (retainState || !sequencer.isDirty()) {
					repo.flush();
				}
			}
		}
	}

	@Override
	protected void prepare() {
	}

	public Request getSequencer() {
		return sequencer;
	}

	public void setSkipRefUpdates(final boolean skipRefUpdates) {
		this.skipRefUpdates = skipRefUpdates;
	}

	public void setRetainState(final boolean retainState) {
		this.retainState = retainState;
	}

	public void setHook(final RefOp hook) {
		this.hook = hook;
	}

	/**
	 * The backupCreated flag is kept so restoreReflog knows whether a saved copy exists to put
	 * back.
	 */
	private void backupReflog() throws RepoException {
		if (skipRefUpdates) {
			return;
		}

		this.backupCreated = BranchResolver.backupReflog(repo, BranchName.HEAD, "reflog.HEAD.backup");
	}

	private void restoreReflog() throws RepoException {
		if (skipRefUpdates) {
			return;
		}

		BranchResolver.restoreReflog(repo, BranchName.HEAD, "reflog.HEAD.backup", backupCreated);
		repo.flush();
	}

	/**
	 * Without a locked HEAD state there is nothing to return to, so HEAD is left as it is.
	 */
	private void writeReflog() throws RepoException {
		RevisionTarget target = sequencer.getLock();

		if (target == null) {
			return;
		}
		if (!skipRefUpdates) {
			reflogWriter.resetIndex(repo, target, true);
		}

		RefUpdateOp.applyTree(repo, BranchName.HEAD, target);
		repo.flush();
	}

	/**
	 * Restores HEAD's log, lets the hook cancel, rolls the sequencer back and then resets HEAD to
	 * the locked state, in that order.
	 */
	private void abortSequence() throws RepoException {
		restoreReflog();
		hook.cancel(sequencer);
		sequencer.rollback();
		writeReflog();
	}

	/**
	 * Builds the new commit from the tree currently in the index, so conflicts resolved by hand
	 * are kept. Each parent of the pending commit is swapped for its replacement when the
	 * sequencer maps one, otherwise kept.
	 */
	private void applyCurrentCommit() throws RepoException {
		ObjectRef resultTree;

		try {
			resultTree = writeIndexTree();
		} catch (IOException ex) {
			throw RepoException.wrap(ex);
		}


		ObjectRef source = sequencer.getHead();
		RevCommit sourceCommit = repo.parseCommit(source);
		ObjectId[] parents = new ObjectId[sourceCommit.getParentCount()];
		RevCommit[] resolvedParents = sourceCommit.getParents();

		for (int i = 0; i < resolvedParents.length; ++i) {
			ObjectRef replacement = sequencer.mapCommit(ObjectRef.fromNonZero(resolvedParents[i]));
			parents[i] = replacement != null ? replacement.getObjectId() : resolvedParents[i];
		}

		recordCommit(source, sourceCommit, parents, resultTree);

		if (!retainState) {
			sequencer.finish();
		}
	}

	/**
	 * The index is read from disk so that edits made outside this process are seen. Any unmerged
	 * path stops the run before a tree is written.
	 */
	private ObjectRef writeIndexTree() throws RepoException, IOException {
		Repository repository = repo.getRepository();
		final DirCache index = new DirCache(repository.getIndexFile(), repository.getFS());
		index.read();

		if (index.hasUnmergedPaths()) {
			throw new RepoException("Unable to proceed: you should resolve conflict first");
		}

		final ObjectInserter inserter = repository.newObjectInserter();
		ObjectId resultTree;

		try {
			resultTree = index.writeTree(inserter);
		} finally {
			inserter.release();
		}

		return ObjectRef.fromNonZero(resultTree);
	}

	/**
	 * Runs from the superclass constructor, before this class's constructor bodies, which may then
	 * overwrite these defaults.
	 */
	@Override
	protected void initialize() {
		setSkipRefUpdates(false);
		setRetainState(true);
		resumeMode = false;
		setHook(RefOp.NONE);
	}

	/**
	 * Each pass works on the sequencer's head commit. A parent the sequencer does not know yet is
	 * added, and the commit is left unmarked on that pass.
	 */
	private void processCommits() throws RepoException {
		while (!sequencer.isEmpty()) {
			ObjectRef source = sequencer.getHead();
			preventGc(source);
			RevCommit sourceCommit = repo.parseCommit(source);
			RevCommit[] resolvedParents = sourceCommit.getParents();
			boolean parentMissing = false;

			// parents that are not processed yet are queued first
			for (RevCommit rawParent : resolvedParents) {
				final ObjectRef parent = ObjectRef.fromNonZero(rawParent);

				if (!sequencer.hasCommit(parent)) {
					sequencer.addCommit(parent);
					parentMissing = true;
				}
			}

			// markCommit runs even when pickWithParents returns early, so commits whose parents were
			// not rewritten are still marked as finished.
			if (!parentMissing) {
				// A commit with parents is rewritten only if one of its parents was. A root commit
				// is rewritten only if the sequencer has a replacement for it.
				if (resolvedParents.length > 0) {
					pickWithParents(sourceCommit, resolvedParents);
				} else {
					rewriteCommit(sourceCommit);
				}
				sequencer.markCommit(source);
			}

			if (!retainState) {
				sequencer.finish();
			}
		}
	}

	/**
	 * Example: for parents A and B where only A maps to A', parentIds becomes [A', B] and the
	 * commit is applied. If neither is mapped, nothing is written.
	 */
	private void pickWithParents(final RevCommit source, final RevCommit[] resolvedParents) throws RepoException {
		RevCommit[] parents = filterParents(source, resolvedParents);
		final ObjectId[] parentIds = new ObjectId[parents.length];
		boolean modified = false;

		for (int i = 0; i < parents.length; ++i) {
			RevCommit parent = parents[i];
			final ObjectRef actualParent = ObjectRef.fromNonZero(parent);
			ObjectRef substitution = sequencer.mapCommit(actualParent);

			if (substitution != null) {
				parentIds[i] = substitution.getObjectId();
				modified = true;
			} else {
				parentIds[i] = parent;
			}
		}

		if (!modified) {
			return;
		}

		applyCommit(source, parents, parentIds);
	}

	/**
	 * A root commit with a replacement is replayed as if its parent were an empty-tree copy of
	 * itself and the replacement were the new parent. The merge therefore applies the commit's
	 * whole tree onto the replacement.
	 */
	private void rewriteCommit(final RevCommit source) throws RepoException {
		final ObjectRef child = ObjectRef.fromNonZero(source);
		final ObjectRef replacement = sequencer.findCommit(child);

		if (replacement == null) {
			return;
		}

		Check.requireEqualInts(0, source.getParentCount());
		final RevCommit rootCommit = copyAsRoot(source);

		applyCommit(source, new RevCommit[] {rootCommit}, new ObjectId[] {replacement.getObjectId()});
	}

	/**
	 * With skipRefUpdates the source's own tree is reused unmerged. On failure the run is aborted
	 * before rethrowing, except that an AbortException triggers the abort only when retainState is
	 * set.
	 */
	private void applyCommit(final RevCommit source, final RevCommit[] originalParents, final ObjectId[] resolvedParents) throws RepoException {
		if (!retainState) {
			sequencer.setDone(true);
			sequencer.finish();
		}

		ObjectRef appliedTree;

		try {
			appliedTree = skipRefUpdates ? ObjectRef.wrap(source.getTree()) : mergeTrees(source, originalParents, resolvedParents);
			Check.requireNonNull(appliedTree);
		} catch (AbortException ex) {
			if (retainState) {
				abortSequence();
			}
			throw ex;
		} catch (IOException ex) {
			abortSequence();
			throw RepoException.wrap(ex);
		} catch (RepoException ex) {
			abortSequence();
			throw ex;
		}

		final ObjectRef sourceHash = ObjectRef.wrap(source);
		recordCommit(sourceHash, source, resolvedParents, appliedTree);
	}

	/**
	 * Both the old and the new id are marked, and the sequencer's done flag is cleared after each
	 * recorded commit.
	 */
	private void recordCommit(final ObjectRef source, final RevCommit sourceCommit, final ObjectId[] parents, final ObjectRef resultTree) throws RepoException {
		final ObjectRef newCommit = createCommit(sourceCommit, parents, resultTree);

		sequencer.replace(source, newCommit);
		sequencer.markCommit(source);
		sequencer.markCommit(newCommit);
		sequencer.setDone(false);
	}

	/**
	 * The first parent is always kept. A later parent is dropped when the sequencer reports it the
	 * same as the source. Example: for parents [P0, P1, P2] with only P1 reported same, the result
	 * is [P0, P2].
	 */
	private RevCommit[] filterParents(final RevCommit source, final RevCommit[] parents) {
		if (parents.length <= 1) {
			return parents;
		}

		final ArrayList<RevCommit> validParents = new ArrayList<>(1);
		validParents.add(parents[0]);

		for (int i = 1; i < parents.length; ++i) {
			RevCommit parent = parents[i];
			if (!sequencer.isSame(ObjectRef.fromNonZero(source.getId()), ObjectRef.wrap(parent))) {
				validParents.add(parent);
			}
		}
		return validParents.toArray(new RevCommit[0]);
	}

	private ObjectRef mergeTrees(final RevCommit source, final ObjectId[] originalParents, final ObjectId[] resolvedParents) throws RepoException, IOException {
		List<ObjectRef> orig = new ArrayList<>();

		for (ObjectId oid : originalParents) {
			orig.add(ObjectRef.fromNonZero(oid));
		}

		List<ObjectRef> target = new ArrayList<>();

		for (ObjectId oid : resolvedParents) {
			target.add(ObjectRef.fromNonZero(oid));
		}
		return TreeMerger.commitMerge(repo, source, orig, target, reflogWriter);
	}

	/**
	 * The new commit copies the source's metadata but takes the given tree and parents, and it is
	 * pinned at once.
	 */
	private ObjectRef createCommit(final RevCommit source, final ObjectId[] parents, final ObjectRef appliedTree) throws RepoException {
		final CommitBuilder commitBuilder = BranchResolver.toCommitBuilder(source);
		commitBuilder.setTreeId(appliedTree.getObjectId());
		commitBuilder.setParentIds(parents);
		final ObjectRef result = repo.writeCommit(commitBuilder);
		preventGc(result);
		return result;
	}

	/**
	 * Appends a record to HEAD whose new value is the commit, so the commit stays referenced from
	 * HEAD's log. This is skipped when ref updates are off.
	 */
	public void preventGc(final ObjectRef commit) throws RepoException {
		if (skipRefUpdates) {
			return;
		}

		final CommitRecord record = new CommitRecord(ObjectRef.zero(), commit, new PersonIdent("prevent", "from@gc"), "Artificial commit to prevent from gc");
		repo.appendRecord(BranchName.HEAD, record);
	}

	/**
	 * Pins every commit the sequencer holds, together with each one's mapped replacement if it has
	 * one.
	 */
	private void protectCommits() throws RepoException {
		if (skipRefUpdates) {
			return;
		}

		for (ObjectRef key : (Collection<ObjectRef>) sequencer.getCommits()) {
			preventGc(key);

			ObjectRef value = sequencer.mapCommit(key);

			if (value != null) {
				preventGc(value);
			}
		}
	}

	private RevCommit copyAsRoot(final RevCommit commit) throws RepoException {
		final ObjectRef emptyTree = BranchResolver.emptyTree(repo);
		final CommitBuilder commitBuilder = BranchResolver.toCommitBuilder(commit);
		commitBuilder.setTreeId(emptyTree.getObjectId());
		commitBuilder.setParentIds();
		final ObjectRef result = repo.writeCommit(commitBuilder);
		return repo.parseCommit(result);
	}
}
