/*
 * Holds the log data of one SVN revision for a branch: its context entry, its author and its
 * message. The revision number, repository root and remote path are packed into a BranchLocator,
 * and getRevision, getRef and getRemotePath read them back through it. formatWith lets a
 * RefNameMapper combine the message with that locator, and the changed flag is the only mutable
 * state.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.repo.ops.SvnUrl;

import org.eclipse.jgit.lib.PersonIdent;

public class LogEntry {

    private final PathMapEntry context;
    private final PersonIdent author;
    private final String logMessage;
    private final BranchLocator revisionInfo;
    private boolean changed;

    public LogEntry(long revNum, PathMapEntry context, PersonIdent author, String logMessage, SvnUrl repoRoot, String remotePath) throws ConfigException {
        this.context = context;
        // A null message is stored as the empty string, so getLogMessage and formatWith never see
        // null.
        this.logMessage = nullToEmpty(logMessage);
        this.revisionInfo = new BranchLocator(repoRoot, revNum, remotePath);
        this.author = author;
    }

    public long getRevision() {
        return revisionInfo.getMinimalRevision();
    }

    public PathMapEntry getContext() {
        return context;
    }

    public PersonIdent getAuthor() {
        return author;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public SvnUrl getRef() {
        return revisionInfo.getRepoRoot();
    }

    public String getRemotePath() {
        return revisionInfo.getPath();
    }

    public String formatWith(RefNameMapper mapper) {
        return mapper.formatRef(logMessage, revisionInfo);
    }

    @Override
    public String toString() {
        return formatWith(RefNameMapper.DEFAULT);
    }

    private String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

}
