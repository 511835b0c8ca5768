package app.repo.ops;

import app.soldevel.RepoContext;
import app.errors.RepoException;

public abstract class AbstractOperation {
	protected final RepoContext repo;
	protected boolean flushBeforeStep;

	protected abstract void execute(final OperationMonitor monitor) throws RepoException;

	protected abstract void prepare();

	/**
	 * initialize runs before repo is assigned, so an override must not touch repo. Subclass field
	 * initializers run later and can overwrite what it sets.
	 */
	public AbstractOperation(final RepoContext repo) {
		this.setFlushBeforeStep(true);
		this.initialize();
		this.repo = repo;
	}

	public void perform(final OperationMonitor monitor) throws RepoException {
		this.prepare();
		OperationMonitor step = monitor;
		// A null monitor is replaced by the NONE monitor, so execute always gets a non-null
		// monitor.
		if (monitor == null) {
			step = OperationMonitor.NONE;
		}
		runStep(step);
	}

	public void runStep(final OperationMonitor step) throws RepoException {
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
