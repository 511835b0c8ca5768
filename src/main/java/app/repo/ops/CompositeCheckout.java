/*
 * Runs a ConfigTask and then a DetachedFetch on the same repository and ref, in that order, within
 * one execute. The setters pass their values on to the ConfigTask, and getResult returns the
 * fetch's state.
 */
package app.repo.ops;

import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.errors.RepoException;

public class CompositeCheckout extends AbstractOperation {
	private final ConfigTask stage;
	private final DetachedFetch checkout;

	public CompositeCheckout(RepoContext local, SvnUrl wcSource,
			Layout target, EntryKind ref, FetchOptions session,
			Notifier syncOptions, Branch binding, long target1) {
		super(local);
		this.stage = new ConfigTask(local, wcSource, target, ref,
				syncOptions);
		this.checkout = new DetachedFetch(local, ref,
				binding, target1, false, false, session);
	}

	@Override
	protected void execute(ProgressMonitor pm) throws RepoException {
		stage.execute(pm);
		checkout.execute(pm);
	}

	@Override
	protected void prepare() {
	}

	public void setStripAttributes(boolean strip) {
		stage.setStripAttributes(strip);
	}

	/**
	 * Sets the config task's original URL, not a revision number.
	 */
	public void setRevision(SvnUrl svnurl) {
		stage.setOriginalUrl(svnurl);
	}

	public void setPath(String epath) {
		stage.setPathnameEncoding(epath);
	}

	public SyncContext getResult() {
		return checkout.getState();
	}
}
