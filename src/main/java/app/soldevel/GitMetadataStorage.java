/*
 * Keeps per-path index files that map revision numbers to commit ids in ascending revision order,
 * which the binary search assumes, and reads branch metadata back out of commit messages.
 * createCommit formats a BranchLocator into the message before writing the commit. loadCommit
 * parses it back and accepts it only when isMatchingCommit finds that exact revision and commit in
 * the branch's index through listEntries. createNode and listEntries locate records with the same
 * binary search, and each index operation resolves its file through metadataFile, which throws
 * when the working copy yields no file.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.errors.RepoException;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import app.repo.ops.BranchName;
import app.repo.ops.CommitRange;
import app.repo.ops.MetadataStorage;
import app.repo.ops.ObjectRef;
import app.repo.ops.RevisionInfo;
import app.repo.ops.RuleMode;

import org.eclipse.jgit.lib.CommitBuilder;

public class GitMetadataStorage implements MetadataStorage {
    @Override
    public BranchLocator loadCommit(ObjectRef commit) throws RepoException {
        if (repository == null || commit == null) {
            return null;
        }

        String message = getRepository().parseCommit(commit).getFullMessage();

        BranchLocator info = null;

        if (message != null) {
            try {
                info = RefNameMapper.DEFAULT.parseRef(message);
            } catch (ConfigException e) {
                // A message that can't be parsed carries no metadata
            }
        }
        if (info == null) {
            return null;
        }

        // A message that merely parses is not enough; the index must record this exact commit at
        // the locator's revision.
        if (!isMatchingCommit(info, commit)) {
            return null;
        }

        return info;
    }

    @Override
    public ObjectRef createCommit(CommitBuilder commit,
                                    String githubMessage, BranchLocator info) throws RepoException {
        // formatRef merges the caller's message with the locator, so loadCommit can later parse
        // the locator back out of the same text.
        String fullMessage = RefNameMapper.DEFAULT.formatRef(githubMessage, info);
        commit.setMessage(fullMessage);
        return getRepository().writeCommit(commit);
    }

    @Override
    public void saveCommit(ObjectRef commit, BranchLocator info) throws RepoException {
        // Check.fail is the whole body; metadata for this storage goes into the commit message in
        // createCommit instead.
        Check.fail("GsGitSvnMetadataStorage should never be used in fetchback-less mode");
    }

    @Override
    public RevisionInfo createNode(String contextDir, String path, long revision, ObjectRef commit) throws RepoException {
        File metadata = metadataFile(contextDir, path);

        // On an empty index readLastRevisionNumber returns -1 and count is 0, so the first record
        // lands at index 0.
        IndexFile index = IndexFile.openForWriting(metadata);
        try {
            long lastRevision = readLastRevisionNumber(index);
            long count = index.getCount();
            long insertionIndex = count;

            // Appending is the common path: with records [3, 5, 9], revision 12 is written at
            // index 3, while revision 5 is found at index 1 and its commit id is rewritten there.
            if (lastRevision >= 0 && lastRevision >= revision) {
                // Revision is either the same or less than the last one
                insertionIndex = binarySearchRevision(index, revision, 0, count - 1, false);
            }

            // This seek also moves past the position left by readLastRevisionNumber and the search
            // probes.
            index.seekRecord(insertionIndex);
            index.writeOffset(revision);
            index.writeSha1(commit);
        } finally {
            // Closing in finally releases the file even when a write throws.
            index.close();
        }

        return new RevisionInfo(path, revision, commit);
    }

    @Override
    public List listEntries(String contextDir, String path, CommitRange range) throws RepoException {
        List revisions = new LinkedList<>();
        File metadata = metadataFile(contextDir, path);
        if (!metadata.exists()) {
            // No metadata recorded for this path
            return revisions;
        }

        IndexFile index = IndexFile.open(metadata);
        try {
            long indexCount = index.getCount();
            if (indexCount == 0) {
                return revisions;
            }

            // An open bound is replaced with the last recorded revision, an excluded bound is shifted by one
            long lowerBound = range.getStartValue();
            if (lowerBound == Long.MAX_VALUE) {
                lowerBound = readLastRevisionNumber(index);
            } else if (range.getStartBound() == RuleMode.EXCLUDING) {
                if (range.isEmpty()) {
                    --lowerBound;
                } else {
                    ++lowerBound;
                }
            }

            long upperBound = range.getEndValue();
            if (upperBound == Long.MAX_VALUE) {
                upperBound = readLastRevisionNumber(index);
            } else if (range.getStartBound() == RuleMode.EXCLUDING) {
                // Here we are negating the condition above (if range is empty -> ++upperBound ...)
                if (range.isEmpty()) {
                    ++upperBound;
                } else {
                    --upperBound;
                }
            }

            // Unmatched searches differ by direction: with records [3, 5, 9] and bound 6, reading
            // up starts at index 2 (revision 9) and reading down starts at index 1 (revision 5).
            long startRecord;
            if (range.isEmpty()) {
                // Search for a start record when reading downwards
                startRecord = binarySearchRevision(index, lowerBound, 0, indexCount - 1, true);
            } else {
                // Search for a start record when reading upwards
                startRecord = binarySearchRevision(index, lowerBound, 0, indexCount - 1, false);
            }

            // The search can fall off either end: on [3, 5, 9], bound 1 read downwards gives -1
            // and bound 10 read upwards gives 3, and either means no record qualifies.
            if (startRecord < 0 || startRecord >= indexCount) {
                return revisions;
            }

            index.seekRecord(startRecord);
            long limit = range.getLimit();

            // Each pass reads one revision and its commit id; the loop ends at the limit, at the
            // first out-of-range revision, or at either end of the index.
            while (revisions.size() < limit) {
                long revision = index.readOffset();
                ObjectRef commit = index.readSha1();

                // Stop at the first record outside the range
                if (!range.contains(revision)) {
                    break;
                }

                revisions.add(new RevisionInfo(path, revision, commit));
                if (range.isEmpty()) {
                    // Reading backwards (downwards)
                    if (startRecord - 1 < 0) {
                        break;
                    }
                    // Only the backward branch seeks explicitly; the forward branch just advances
                    // startRecord before the next pair of reads.
                    index.seekRecord(startRecord - 1);
                    --startRecord;
                } else {
                    // Reading forwards (upwards)
                    if (startRecord + 1 < indexCount) {
                        ++startRecord;
                    } else {
                        break;
                    }
                }
            }

        } finally {
            index.close();
        }

        return revisions;
    }

    @Override
    public void deleteNode(String contextDir, String path) throws RepoException {
        // Removes the whole index file for the path; metadataFile still throws if no file location
        // can be resolved.
        File metadata = metadataFile(contextDir, path);
        IoUtils.deleteFile(metadata);
    }

    @Override
    public void renameNode(String contextDir, String path, String newPath) throws RepoException {
        File from = metadataFile(contextDir, path);
        // A path with no index file is skipped silently rather than treated as an error.
        if (!from.isFile()) {
            return;
        }

        File to = metadataFile(contextDir, newPath);
        // The destination's parent directory is created first so moveTree has a place to put the
        // file.
        IoUtils.ensureDirectory(to.getParentFile());

        IoUtils.moveTree(from, to);
    }

    protected RepoContext getRepository() {
        return repository;
    }

    public GitMetadataStorage(RepoContext repository) {
        setRepository(repository);
    }

    private void setRepository(RepoContext repository) {
        this.repository = repository;
    }

    private String metadataRefName(String path) {
        // Turns a full branch path into the ref name that metadataFile hands to the working copy
        // to locate the index file.
        return BranchName.fromFullName(path).resolve().getValue();
    }

    private boolean isMatchingCommit(BranchLocator branchLocator, ObjectRef commit) throws RepoException {
        CommitEntry info = repository.findRemoteFor(branchLocator);
        // Without a remote entry for the locator there is no branch index to check against, so the
        // commit is rejected.
        if (info == null) {
            return false;
        }

        BranchName branch = info.getInfo().toRef();

        long svnRevision = branchLocator.getMinimalRevision();
        // A single-revision including range with limit 1 asks listEntries for at most the one
        // record carrying exactly svnRevision.
        CommitRange range = new CommitRange(svnRevision,
                RuleMode.INCLUDING,
                svnRevision,
                RuleMode.INCLUDING,
                1);
        // The arguments are passed as contextDir = locator path and path = branch name, following
        // listEntries' parameter order.
        List revisions = listEntries(branchLocator.getPath(), branch.getName(), range);
        if (revisions.size() == 0) {
            return false;
        }

        // listEntries already filtered by the range; comparing the commit id is what ties the
        // parsed message to this particular object.
        RevisionInfo foundRevision = (RevisionInfo) revisions.get(0);
        // Check that we have the exact revision number and sha1 in our metadata file
        return foundRevision.getRevision() == svnRevision
                && foundRevision.getCommitId().equals(commit);
    }

    /**
     * Seeks to the last record to read its revision, so callers must seek again before their own
     * reads or writes; -1 signals an empty index.
     */
    private long readLastRevisionNumber(IndexFile index) throws RepoException {
        if (index.getCount() > 0) {
            index.seekRecord(index.getCount() - 1);
            return index.readOffset();
        }
        return -1;
    }

    /**
     * Binary search over record indices. A match returns its index; otherwise left ends at the
     * first record above needle and right at the last record below it, and the flag picks which
     * one is returned. With [3, 5, 9] and needle 4, left ends at 1 and right at 0.
     */
    private long binarySearchRevision(IndexFile index, long needle, long left, long right,
                                      boolean descendingVersionChecking) throws RepoException {
        while (left <= right) {
            // Written as left + (right - left) / 2 so the sum of two large indices cannot overflow
            // a long.
            long mid = left + (right - left) / 2;

            index.seekRecord(mid);
            long probeRevision = index.readOffset();

            if (probeRevision == needle) {
                return mid;
            } else if (probeRevision < needle) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return descendingVersionChecking ? right : left;
    }

    /**
     * With a contextDir the file is resolved under that directory; with null, the working copy
     * searches for it. A null from either path throws RepoException, so callers never receive
     * null.
     */
    private File metadataFile(String contextDir, String path) throws RepoException {
        RefName refName = getRepository().getWorkingCopy();
        String refPath = metadataRefName(path);
        File metadata = null;
        if (contextDir != null) {
            metadata = refName.getRevMapFileAt(refPath, contextDir);
        } else {
            metadata = refName.findRevMapFile(refPath);
        }

        checkFileExists(metadata, refPath);

        return Check.requireNonNull(metadata);
    }

    private void checkFileExists(File refName, String refPath) throws RepoException {
        if (refName == null) {
            throw new RepoException("Unable to access to revision-commit matching file for ref \"" + refPath + "\"");
        }
    }

    private RepoContext repository;
}
