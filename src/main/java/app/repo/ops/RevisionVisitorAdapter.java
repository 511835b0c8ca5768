/*
 * Compares the ignore and attribute rules of each changed .gitignore or .gitattributes between the
 * two trees of a walk. The comparison happens when the walk enters the file's path; leaving a path
 * does nothing.
 */
package app.repo.ops;

import app.attributes.IgnoreFormat;
import app.attributes.IgnoreParser;
import app.attributes.RuleFile;
import app.errors.RepoException;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;

/**
 * Walk listener over two trees, the later one first: each .gitignore or .gitattributes found in
 * either is parsed on both sides and handed to BranchPusher.compareAndRecord for the commit.
 */
class RevisionVisitorAdapter implements WalkListener {
    private final RepoContext repo;
    private final RevisionVisitor visitor;
    private final ObjectRef commit;

    RevisionVisitorAdapter(RepoContext repo, RevisionVisitor visitor, ObjectRef commit) {
        this.repo = repo;
        this.visitor = visitor;
        this.commit = commit;
    }

    public void begin(CommitPair pair) throws RepoException {
        // The file is matched only by its last segment, so rule files in any directory are
        // handled.
        String name = PathUtils.baseName(pair.getName());
        IgnoreFormat format;
        if (".gitignore".equals(name)) {
            format = IgnoreFormat.GIT_IGNORE;
        } else if (".gitattributes".equals(name)) {
            format = IgnoreFormat.GIT_ATTRIBUTES;
        } else {
            return;
        }
        // The rules are parsed relative to the directory that holds the file.
        String dir = PathUtils.parentPath(pair.getName());
        // Entry 0 is the later tree and entry 1 the earlier one, so an added file gives a null
        // oldFile and a deleted file a null newFile.
        RuleFile newFile = read(pair.getEntry(0), dir, format);
        RuleFile oldFile = read(pair.getEntry(1), dir, format);
        BranchPusher.compareAndRecord(format, oldFile, newFile, visitor, commit);
    }

    public void end(CommitPair pair) {
    }

    // Null when the side has no such file.
    private RuleFile read(SubmoduleRecord entry, String dir, IgnoreFormat format) throws RepoException {
        // A symlink or gitlink with one of these names counts as absent, and its blob is never
        // read.
        if (entry.isMissing() || entry.getState() != NodeKind.FILE || entry.getCommit() == null) {
            return null;
        }
        byte[] bytes = repo.readBlob(entry.getCommit());
        if (format == IgnoreFormat.GIT_IGNORE) {
            return IgnoreParser.parseIgnore(dir, bytes, repo.getSvnUrlMapper());
        }
        return IgnoreParser.parseAttributes(dir, bytes, repo.getSvnUrlMapper());
    }
}
