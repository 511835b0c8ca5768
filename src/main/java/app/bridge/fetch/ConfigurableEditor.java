package app.bridge.fetch;

import app.soldevel.LogEntry;
import app.bridge.svn.core.engine.ReportHandler;
import app.soldevel.RevisionMapper;
import app.repo.ops.ObjectRef;
import app.repo.ops.StepObserver;

import java.util.Collection;

/**
 * Delta editor that can be configured with the objects it needs before an edit is driven through
 * it.
 */
public interface ConfigurableEditor extends DeltaEditor
{
	void setCallback(LogEntry info);

	void setValidator(CommitPolicy check);

	void setPaths(Collection paths);

	void setOptions(StepObserver options);

	void setRoot(EditRoot root);

	void setReportHandler(ReportHandler report);

	void setForce(boolean force);

	EditRoot getRoot();

	void setRevision(long rev);

	ObjectRef getCommitId();

	void setFilter(EditDriver filter);

	void setListener(RevisionMapper listener);
}
