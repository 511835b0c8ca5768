package app.bridge.fetch;

import app.repo.ops.ObjectRef;
import app.soldevel.LogEntry;

import java.util.List;

/**
 * An editor that also reports, per node, the branch's commit at the latest fetched revision, the
 * copy-source commit and the merged commits.
 */
public interface EntrySource extends DeltaEditor {
    /**
     * Raw parameter and return types elsewhere mean callers cast what they get; this one is typed.
     */
    void setLogEntry(LogEntry logEntry);

    ObjectRef currentEntry();

    ObjectRef parentEntry();

    List children();
}
