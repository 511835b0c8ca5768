/*
 * Extends the delta editor contract with setter injection of its collaborators and settings, and
 * with getters for the merge handler and the resulting commit id. The driving code sets these
 * through this interface alongside the inherited editing callbacks.
 */
package app.bridge.fetch;

import app.soldevel.LogEntry;
import app.soldevel.RevisionResolver;
import app.soldevel.RevisionMapper;
import app.repo.ops.ObjectRef;
import app.repo.ops.StepObserver;

import java.util.Collection;

public interface ConfigurableEditor extends DeltaEditor
{
	void setCallback(LogEntry info);

	void setValidator(CommitPolicy check);

	void setPaths(Collection paths);

	void setOptions(StepObserver options);

	void setMergeHandler(MergeHandler root);

	void setReportHandler(RevisionResolver report);

	void setForce(boolean force);

	MergeHandler getRoot();

	/**
	 * Sets a revision number for the editor, separate from the targetRevision callback inherited
	 * from the delta editor contract.
	 */
	void setRevision(long rev);

	ObjectRef getCommitId();

	void setFilter(EditDriver filter);

	void setListener(RevisionMapper listener);
}
