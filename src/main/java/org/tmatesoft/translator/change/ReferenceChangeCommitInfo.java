/*
 * Describes a branch, tag or shelf change as a commit log entry: what happened to which reference,
 * optionally from which copy source, plus author and date. formatRevision joins describeChange
 * with describeCopyFrom, resolving the reference to a branch path through the repository context.
 * Equality and hashing cover all six fields.
 */
package org.tmatesoft.translator.change;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.command2.CommitInfo;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.sync.RepositoryContext;
import app.author.LogOptions;
import app.repo.ops.Branch;

class ReferenceChangeCommitInfo implements CommitInfo {

    private final ChangeType changeType;

    private final RefEntry reference;

    private final PersonIdent authorIdent;

    private final Date commitDate;

    private final Branch copyFrom;

    private final long revision;

    public ReferenceChangeCommitInfo(ChangeType changeType, RefEntry reference, PersonIdent authorIdent, Date commitDate, Branch copyFrom, long revision) {
        this.changeType = changeType;
        this.reference = reference;
        this.authorIdent = authorIdent;
        this.commitDate = commitDate;
        this.copyFrom = copyFrom;
        this.revision = revision;
    }

    /**
     * For example, a created branch bound to path branches/x and copied from trunk at 42 reads
     * Branch '/branches/x' created from /trunk:42.
     */
    public String formatRevision(RepositoryContext repositoryContext) {
        return describeChange(repositoryContext) + describeCopyFrom();
    }

    public String describeChange(RepositoryContext repositoryContext) {
        Branch branch = repositoryContext.findFetchBinding(reference.getRef());
        // When the context has no binding for the ref, the name is <unknown> without the leading
        // slash, giving for example Tag '<unknown>' deleted.
        String branchName = branch != null ? "/" + branch.getPath() : "<unknown>";
        return referenceTypeName(reference.getType()) + " '" + branchName +  "' "  + changeTypeName();
    }

    private String describeCopyFrom() {
        // A null copy source, as in deletions and in tasks without a pushed location, adds
        // nothing, and the revision is then ignored even though it is -1.
        if (copyFrom == null) {
            return "";
        }
        return " from /" + copyFrom.getPath() +  ":" + revision;
    }

    private String changeTypeName() {
        // UPDATE reads replaced because an update removes the old target and recreates the path
        // from the new one.
        switch (changeType) {
            case CREATION: return "created";
            case DELETION: return "deleted";
            case UPDATE: return "replaced";
            default: throw new UnsupportedOperationException();
        }
    }

    private String referenceTypeName(RefType kind) {
        switch (kind) {
            case BRANCH: return "Branch";
            case TAG: return "Tag";
            case SHELF: return "Shelf";
            default: throw new UnsupportedOperationException();
        }
    }

    public String formatAuthor(LogOptions options) {
        // A missing author identity yields null rather than an empty name, so callers must handle
        // the null.
        if (authorIdent == null) {
            return null;
        }
        return options.getName(authorIdent);
    }

    public Date getDate() {
        return commitDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferenceChangeCommitInfo that = (ReferenceChangeCommitInfo) o;

        // Compares revision and change type directly and the four object fields null-safely,
        // matching the fields that hashCode folds in.
        if (revision != that.revision) return false;
        if (authorIdent != null ? !authorIdent.equals(that.authorIdent) : that.authorIdent != null) return false;
        if (changeType != that.changeType) return false;
        if (commitDate != null ? !commitDate.equals(that.commitDate) : that.commitDate != null) return false;
        if (copyFrom != null ? !copyFrom.equals(that.copyFrom) : that.copyFrom != null) return false;
        //noinspection RedundantIfStatement
        if (reference != null ? !reference.equals(that.reference) : that.reference != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = changeType != null ? changeType.hashCode() : 0;
        result = 31 * result + (reference != null ? reference.hashCode() : 0);
        result = 31 * result + (authorIdent != null ? authorIdent.hashCode() : 0);
        result = 31 * result + (commitDate != null ? commitDate.hashCode() : 0);
        result = 31 * result + (copyFrom != null ? copyFrom.hashCode() : 0);
        // Folds the 64-bit revision into an int by xoring its high and low halves.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GsReferenceChangeSvnCommitInfo");
        builder.append("{changeType=").append(changeType);
        builder.append(", commitDate=").append(commitDate);
        builder.append(", authorIdent=").append(authorIdent);
        builder.append(", reference=").append(reference);
        builder.append(", copyFrom=").append(copyFrom);
        // copyFrom and revision print joined by @, so a missing source shows as null@-1.
        builder.append("@").append(revision);
        builder.append('}');
        return builder.toString();
    }
}
