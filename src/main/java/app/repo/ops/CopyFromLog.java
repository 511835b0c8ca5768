/*
 * Holds an owning fetcher, a send flag, a revision, a path map entry, a list of log entries and a
 * commit range, and can write the flag plus each entry's revision and message to the debug log.
 */
package app.repo.ops;

import java.util.Iterator;
import java.util.List;

import app.soldevel.Check;
import app.soldevel.LogEntry;
import app.soldevel.PathMapEntry;

class CopyFromLog {
	final LayoutFetcher owner;
	boolean sendCopyFrom;
	final long revision;
	final PathMapEntry tree;
	private final List entries;
	public CommitRange status;
	
	CopyFromLog(LayoutFetcher owner, boolean moving, long revision, PathMapEntry tree, List entries, CommitRange status) {
		this.owner = owner;
		this.sendCopyFrom = moving;
		this.revision = revision;
		this.tree = tree;
		this.entries = entries;
		this.status = status;
	}

	public void logDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append("sendCopyFrom=").append(sendCopyFrom).append('\n');
		for (Iterator i = entries.iterator(); i.hasNext(); ) {
			// Every element of entries must be a LogEntry; any other type fails this cast.
			LogEntry entry = (LogEntry) i.next();
			sb.append("======").append('\n');
			sb.append('r').append(entry.getRevision()).append('\n');
			sb.append(entry.getLogMessage());
			sb.append("======").append('\n');
		}
		
		Check.getLogger().debug(sb.toString());
	}
}
