package app.repo.ops;

import app.soldevel.RepoContext;
import app.errors.RepoException;

public abstract class AbstractOperation {
	protected final RepoContext repo;
	protected boolean flushBeforeStep;

	protected abstract void execute(final ProgressMonitor monitor) throws RepoException;

	protected abstract void prepare();

	/**
	 * repo is assigned before initialize runs, so an override may read it. Subclass field
	 * initializers run later and can overwrite what it sets.
	 */
	public AbstractOperation(final RepoContext repo) {
		this.repo = repo;
		this.setFlushBeforeStep(true);
		this.initialize();
	}

	public void perform(final ProgressMonitor monitor) throws RepoException {
		this.prepare();
		ProgressMonitor step = monitor;
		// A null monitor is replaced by the NONE monitor, so execute always gets a non-null
		// monitor.
		if (monitor == null) {
			step = ProgressMonitor.DEFAULT;
		}
		runStep(step);
	}

	public void runStep(final ProgressMonitor step) throws RepoException {
		if (flushBeforeStep) {
			repo.flush();
		}
		execute(step);
	}

	public void setFlushBeforeStep(final boolean flushBeforeStep) {
		this.flushBeforeStep = flushBeforeStep;
	}

	protected void initialize() {
	}
}
