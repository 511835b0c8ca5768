/*
 * Implements SyncBackend by turning each operation into a git command, built from the GitRunner
 * delegate and run against a working or git directory. By default the delegate runs processes for
 * the given command. File-system queries, config reads and verifyCredentials go to the
 * FileSystemOps set through setFsSource, falling back to FileSystemOps.DEFAULT when none is set.
 * clean refreshes the index and then runs two quiet diff checks, turning their failures into
 * WorkingTreeException. updateRef either checks out the new revision, when master sits at the old
 * one, or rebases onto it.
 */
package app.soldevel;

import git.command.Config;
import git.command.DiffFiles;
import git.command.DiffIndex;
import git.command.GitProcessRunner;
import git.command.GitRunner;
import git.command.Merge;
import git.command.Rebase;
import app.repo.ops.BranchName;
import app.repo.ops.FileSystemOps;
import app.repo.ops.ObjectRef;
import app.repo.ops.ProxySettings;
import app.repo.ops.RefUpdateOp;
import app.repo.ops.SyncBackend;
import app.errors.AbortException;
import app.errors.CommandException;
import app.errors.RepoException;
import app.errors.WorkingTreeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.util.FS;

public class GitOperations implements SyncBackend {
	/**
	 * Null until setFsSource is called; every method that consults it checks for null first.
	 */
	private FileSystemOps fileSystem;
	private GitRunner delegate;

	public GitOperations(String command) {
		this(new GitProcessRunner(command));
	}
	
	public GitOperations(GitRunner delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean verifyCredentials(RepoContext context, 
			String potentialAncestor,
			String commit,
			boolean aliasedPath) throws RepoException {
		
		// A set file-system source answers on its own. Otherwise git config runs in the work tree
		// with the two arguments as key and value, and the call succeeds only when the output
		// equals "true", ignoring case.
		if (getFsSource() != null) {			
			return getFsSource().verifyCredentials(context, potentialAncestor, commit, aliasedPath);
		}
		
		// With no working copy, false is returned without running git.
		if (!context.workingCopyExists()) {
			return false;
		}
		
		File contextDir = context.getWorkingCopy().getWorkTree();
		
		Config command = getDelegate().config(contextDir)
				.setKey(potentialAncestor)
				.setValue(commit);
		command.execute();
		return "true".equalsIgnoreCase(command.getOutput());
	}

	@Override
	public FS detectFS() {
		return getFsSource() != null 
				? getFsSource().detectFS() 
						: FileSystemOps.DEFAULT.detectFS(); 
	}

	@Override
	public boolean allowsWrite(File file) {
		return getFsSource() != null 
				? getFsSource().allowsWrite(file)
						: FileSystemOps.DEFAULT.allowsWrite(file);
	}

	@Override
	public boolean allowsRead(File file) {
		return getFsSource() != null
				? getFsSource().allowsRead(file)
						: FileSystemOps.DEFAULT.allowsRead(file);
	}

	@Override
	public boolean prefersUtf8() {
		return getFsSource() != null
				? getFsSource().prefersUtf8()
						: FileSystemOps.DEFAULT.prefersUtf8();
	}

	@Override
	public boolean supportsFileMode(File gitDir) {
		return getFsSource() != null
				? getFsSource().supportsFileMode(gitDir)
						: FileSystemOps.DEFAULT.supportsFileMode(gitDir);
	}

	@Override
	public boolean supportsSymlinks(File gitDir) {
		return getFsSource() != null
				? getFsSource().supportsSymlinks(gitDir)
						: FileSystemOps.DEFAULT.supportsSymlinks(gitDir);
	}

	@Override
	public boolean getConfigBoolean(RepoContext repo, String section, String name, boolean defaultValue) {
		return getFsSource() != null
				? getFsSource().getConfigBoolean(repo, section, name, defaultValue)
						: FileSystemOps.DEFAULT.getConfigBoolean(repo, section, name, defaultValue);
	}

	@Override
	public void reset(File file) throws RepoException {
		// Runs rebase with the abort flag, so it abandons a rebase in progress in the given
		// directory rather than resetting files.
		getDelegate().rebase(file).setAbort(true).execute();
	}

	@Override
	public void clean(File workingDir) throws RepoException {
		// The index refresh runs before the two checks. Each check throws WorkingTreeException
		// when its quiet diff command fails, so clean returns normally only when both pass.
		removeUntrackedFiles(workingDir);
		checkUnstagedChanges(workingDir);
		checkUnstashedChanges(workingDir);
	}
	
	@Override
	public void updateRef(File workingDir, RevisionTarget revisionTarget,
			ObjectRef oldRevision, ObjectRef newRevision) throws RepoException {
		
		RepoContext context = RepoContext.openWorkingCopy(
				workingDir, ProxySettings.DEFAULT, this);
		// Master's current object is compared with oldRevision to choose between a plain checkout
		// and a rebase.
		ObjectRef resetBase = context.findBlob(BranchName.MASTER);
		RevisionTarget branchTarget = context.resolveBranchAlias(BranchName.MASTER);
		
		if (resetBase.equals(oldRevision)) {
			// master is at the old revision: switch to the target revision
			applyRevision(workingDir, new RevisionTarget(newRevision), true);
			// When master resolves to a branch alias, that ref is also moved to newRevision and
			// its tree applied again.
			if (branchTarget.isTree()) {
				RefUpdateOp.updateRef2(context, branchTarget.getTree(), newRevision, true);
				RefUpdateOp.applyTree(context, BranchName.MASTER, branchTarget);				
			}
		}
		else {
			// need rebase - can't reset
			try {
				// The comparison uses reference identity, so only the BranchName.MASTER instance
				// itself clears the target.
				if (revisionTarget != null && revisionTarget.isTree() 
						&& revisionTarget.getTree() == BranchName.MASTER) {
					// no branch change
					revisionTarget = null;
				}
				Rebase rebase = getDelegate().rebase(workingDir)
					.setPreserveMerges(false)
					.setOnto(new RevisionTarget(newRevision))
					.setBranch(revisionTarget);
				// With no old revision the rebase replays from the root. Otherwise only the
				// commits after oldRevision are moved onto newRevision.
				if (oldRevision == null) {
					rebase.setRoot(true);
				}
				else {
					rebase.setUpstream(new RevisionTarget(oldRevision));
				}
				rebase
					.execute();
			} catch (CommandException e) {
				throw new AbortException(e);
			}			
		}
	}

	@Override
	public void applyRevision(File workingDir, RevisionTarget revisionTarget, boolean showProgress) throws RepoException {
		checkGitDir(workingDir);

		// The showProgress flag is passed to checkout as its force setting.
		getDelegate().checkout(workingDir, revisionTarget)
			.setForce(showProgress)
			.execute();
	}
	
	@Override
	public void setName(File dotGitDir, String message) throws RepoException {
		getDelegate().commit(dotGitDir)
			.setMessage(message)
			.execute();
	}

	@Override
	public void setPaths(File workingDir, List entries) throws RepoException {
		
		checkGitDir(workingDir);
		
		try {
			// entries holds ObjectRef values. The first is checked out as the base, then every
			// entry, the first included, is squash-merged and committed with all changes. An empty
			// list fails at get(0), outside the try.
			getDelegate().checkout(workingDir, new RevisionTarget((ObjectRef)entries.get(0))).execute();

		} catch (CommandException e) {
			throw new AbortException("An error occurred while merge: " + e.getMessage());
		}
		
		
		Merge merge = getDelegate().merge(workingDir);
		merge.setSquash(true);
		
		
		
		for (Object mergeEntry : entries) {
			ObjectRef objectRef = (ObjectRef) mergeEntry;
			merge.addRef(new RevisionTarget(objectRef));
		}
		
		try {
			merge.execute();
			
			getDelegate().commit(workingDir)
				.setMessage("Message")
				.setAll(true)
				.execute();

		} catch (CommandException e) {
			throw new AbortException("An error occurred while merge: " + e.getMessage());
		}
		
	}	
	
	@Override
	public void applyToHead(File workingDir,
			RevisionTarget revisionTarget, boolean showProgress) throws RepoException {
		checkGitDir(workingDir);

		// Hard reset, so both index and work tree are set to the target.
		getDelegate().reset(workingDir, revisionTarget)
		.setHard(true)
		.execute();
	}

	@Override
	public void exchange(File workingDir, File tempDir,
			Collection onDemandBranches) throws RepoException {
		
		// One fetch runs per pattern, with the working dir's absolute path as the remote and
		// tempDir as the receiving repository.
		Collection l = new ArrayList();
		l.addAll(toSparsePatterns(onDemandBranches));
		
		for (Object s : l) {
			String pattern = (String) s;	
			
			getDelegate().fetch(tempDir)
				.setRemote(workingDir.getAbsolutePath())
				.setRefs(Collections.singleton(pattern))
				.execute();
		}	
	}
	
	private String sparsePattern(String layoutPattern) {
		return "+" + 
				layoutPattern 
				+ ":" + 
				layoutPattern;
	}

	private Collection toSparsePatterns(Collection onDemandBranches) {
		Set result = new HashSet();
		
		for (Object object : onDemandBranches) {
			BranchName branchName = (BranchName) object;
			String layoutPattern = branchName.getName();
			
			// naive coverage check against the patterns collected so far
			if (isCoveredBy(result, layoutPattern)) {
				continue;
			}
			
			int segmentCount = PathUtils.countSegments(layoutPattern);
			Iterator it = PathUtils.segments(layoutPattern).iterator();
			
			StringBuilder sparsePattern = new StringBuilder();
			// Takes the first segmentCount-1 segments from the iterator; with zero or one segment
			// the loop is skipped.
			for (int idx = 0; idx < segmentCount - 1; ++idx) {
				String segment = (String) it.next();
				sparsePattern.append(segment).append('/');
			}
			sparsePattern.append('*');
			
			result.add(sparsePattern(sparsePattern.toString()));
		}
		
		return result;
	}
	
	private boolean isCoveredBy(Set result,
			String layoutPattern) {
		// Returns true at the first collected pattern that PathUtils.isWildcardOrEqual accepts for
		// the name.
		for (Object patternElement : result) {
			String pattern = (String) patternElement;
			if (PathUtils.isWildcardOrEqual(pattern, layoutPattern)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void configure(File gitDir, boolean pruneLoose,
			boolean cleanPacked) throws RepoException {
		
		// pruneLoose sets repack's all flag and cleanPacked its delete-redundant flag.
		getDelegate().repack(gitDir)
			.setAll(pruneLoose) 
			.setDeleteRedundant(cleanPacked)
			.execute();
	}

	public void setFsSource(FileSystemOps fileSystem) {
		this.fileSystem = fileSystem;
	}
	
	public FileSystemOps getFsSource() {
		return fileSystem;
	}

	public void showStatus(File workingDir) throws RepoException {
		getDelegate().status(workingDir).execute();
	}
	
	private void removeUntrackedFiles(File workingDir) throws RepoException {
		getDelegate().updateIndex(workingDir).setRefresh(true).execute(false);
		
	}
	
	private void checkUnstagedChanges(File workingDir) throws RepoException {

		DiffFiles command = getDelegate().diffFiles(workingDir)
			.setQuiet(true)
			.setIgnoreSubmodules(true);
		try {
			command.execute();
		}
		catch (CommandException e) {
			throw new WorkingTreeException("The working tree has unstaged changes", e);
		}
	}
	
	private void checkUnstashedChanges(File workingDir) throws RepoException {

		DiffIndex command = getDelegate().diffIndex(workingDir, new RevisionTarget(BranchName.MASTER))
			.setCached(true)
			.setQuiet(true)
			.setIgnoreSubmodules(true);
		try {
			command.execute();
		}
		catch (CommandException e) {
			throw new WorkingTreeException("The repository index has unstashed changes", e);
		}
	}
	
	private void checkGitDir(File workingDir) {
		// Runs Check.check on whether the directory holds a .git subdirectory; checkout, reset and
		// setPaths call this before running git.
		Check.check(new File(workingDir, ".git").isDirectory());
	}
	
	private GitRunner getDelegate() {
		return delegate;
	}
}
