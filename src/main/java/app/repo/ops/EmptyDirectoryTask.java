/*
 * Creates the work-tree directories listed in a branch's unhandled-parents log. With no target
 * set, it runs a RemoteFetchTask that includes local branches and does not force remotes. That
 * task's callback then calls createDirectories for each synced branch and revision. With both a
 * target and a revision set, it scans that one branch directly. prepare enforces that the target
 * and the revision are set together.
 */
package app.repo.ops;

import app.soldevel.Check;
import app.soldevel.IoUtils;
import app.soldevel.PropsLog;
import app.soldevel.RefName;
import app.soldevel.RepoContext;

import app.errors.RepoException;

import java.io.File;
import java.util.Iterator;

/**
 * Scans branch(-es) for change logs with registered unhandled parents in order to create empty directories. 
 */
public class EmptyDirectoryTask extends AbstractOperation {
	private Branch target;
	/**
	 * -1 marks the revision as unset; it must stay -1 exactly when target is null.
	 */
	private long revision = -1;
	
	public EmptyDirectoryTask(RepoContext repository) {
		super(repository);
		this.target = null;
	}

	@Override
	protected void execute(ProgressMonitor monitor) throws RepoException {
		Check.getLogger().info("Creating empty directories for repository " + repo.getWorkingCopy().getWorkTree());
		RefName ref = repo.getWorkingCopy();
		
		if (target == null) {
			RemoteFetchTask fetchTask = new RemoteFetchTask(repo);
			fetchTask.setIncludeLocal(true);
			fetchTask.setForceRemote(false);
			fetchTask.setMergeMode((EntryKind) null);
			fetchTask.setReportSink(new EmptyDirectoryCallback(this, ref));
			fetchTask.perform(ProgressMonitor.DEFAULT);
		} else {
			createDirectories(target, revision, ref);
		}
	}

	@Override
	protected void prepare() {
		// Example: setTarget(b) without setRevision leaves revision at -1 and fails this check.
		Check.check(target == null && revision == -1L || target != null && revision != -1L);
	}
	
	public void setTarget(Branch target) {
		this.target = target;
	}
	
	public void setRevision(long revision) {
		this.revision = revision;
	}

	final void createDirectories(Branch target, long revision, RefName ref)
			throws RepoException {
		File unhandledParentsLogFile = ref.getUnhandledLogFile(target.toRef());
		// A branch without a log file is not an error; the method logs this and returns.
		if (unhandledParentsLogFile == null || !unhandledParentsLogFile.exists()) {
			Check.getLogger().info("Not creating empty directories for " + target.getPath() + ": no unhandled log file is found");
			return;
		}
		for (Iterator i = PropsLog.readEmptyDirs(unhandledParentsLogFile, revision).iterator(); i.hasNext(); ) {
			String unhandledParentPath = (String) i.next();
			String mappedPath = target.relativePath(unhandledParentPath);
			String gitPath = repo.getSvnUrlMapper().normalize(mappedPath);
			File unhandledParent = ref.getWorkTreeFile(gitPath);
			// Paths for which the ref yields no work-tree file are skipped with a debug message
			// instead of failing the run.
			if (unhandledParent == null) {
				Check.getLogger().debug("Attempting to access to path " + gitPath + ", not creating empty directory");
				continue;
			}
			// Existing directories are left untouched, so a repeated run creates nothing new.
			if (!unhandledParent.exists()) {
				Check.getLogger().info("Creating empty directory " + unhandledParent);
				IoUtils.ensureDirectory(unhandledParent);
			}
		}
	}
}
