/*
 * Builds a lookup from branch and SVN revision to the Git commit that carries it, covering commits
 * the revision index has not matched yet. loadBranchCommits first copies index entries recorded
 * past the last fetched revision for each mapped ref. It then starts a RevWalk from every ref tip
 * the index does not already know, and records each reachable commit for which loadCommit returns
 * a locator on a branch of the default remote. Commits already in the index are marked
 * uninteresting instead. The resulting map backs resolveCommit and entries.
 */
package org.tmatesoft.translator.sync;

import app.soldevel.BranchEntry;
import app.soldevel.BranchLocator;
import app.soldevel.CommitInfo;
import app.soldevel.RepoContext;
import app.soldevel.Check;
import app.soldevel.Layout;
import app.soldevel.RevisionMapper;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.CommitRange;
import app.repo.ops.EntryKind;
import app.repo.ops.MetadataStorage;
import app.repo.ops.ObjectRef;
import app.repo.ops.RevisionInfo;
import app.repo.ops.RuleMode;
import app.errors.RepoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.util.TranslatorException;

public class BranchCommitMap implements RevisionMapper {

    public static BranchCommitMap loadBranchCommits(RepoContext context) throws TranslatorException {
        MetadataStorage db = context.getRevisionIndex();

        BranchEntry branchRule = Check.requireNonNull(context.getSvnLayout().getRemote(EntryKind.DEFAULT));
        Layout layout = branchRule.getBranchConfig();

        CommitInfo branchCommitInfo = context.openRemote(branchRule);
        String syncRef;
        try {
            // A null UUID means nothing was stored for the remote yet; it turns off the
            // pushed-entry lookup below.
            syncRef = branchCommitInfo.fetchUuid(false);
        } catch (RepoException ex) {
            throw TranslatorException.createFromCause(ex);
        }

        Map<BranchRevisionKey, ObjectRef> branchCommits = new HashMap<BranchRevisionKey, ObjectRef>();

        RevWalk revWalk = new RevWalk(context.getRepository());
        revWalk.reset();

        try {
            long lastSyncedRev;
            // Revisions up to this number count as fetched; zero or less means nothing was
            // fetched, which makes every commit look unsynced in the checks below.
            lastSyncedRev = branchCommitInfo.getLastFetchedRevision();

            for (BranchName gitBranchKey : (Collection<BranchName>) context.listRefs()) {
                Branch bindingRecord = layout.findSpecForPath(gitBranchKey);
                if (bindingRecord == null) {
                    continue;
                }

                ObjectRef branchRef = context.findBlob(gitBranchKey);
                // Index entries past the last fetched revision were recorded by a push, also for a
                // copy whose commit's note names the branch it was first translated on. Without a
                // stored UUID nothing was recorded yet.
                List<?> pushedEntries = syncRef == null ? Collections.emptyList()
                        : db.listEntries(syncRef, bindingRecord.toRef().getName(), new CommitRange(lastSyncedRev, RuleMode.EXCLUDING, -1, RuleMode.INCLUDING, -1));
                // Pushed entries go in first; a commit the walk later finds under the same branch
                // and revision replaces them in the map.
                for (Object pushed : pushedEntries) {
                    branchCommits.put(new BranchRevisionKey(bindingRecord, ((RevisionInfo) pushed).getRevision()), ((RevisionInfo) pushed).getCommitId());
                }
                try {
                    boolean synced = false;
                    BranchLocator locator = db.loadCommit(branchRef);
                    if (locator != null) {
                        Branch binding = locator.branchOf(branchRule);
                        if (binding != null) {
                            long revN = locator.getMinimalRevision();
                            List<?> commits;
                            // A tip counts as known when its minimal revision lies within the
                            // fetched range and the index holds an entry for exactly that branch
                            // and revision. With lastSyncedRev 100, revision 90 with an index
                            // entry at 90 is known, while revision 120 is past the range and needs
                            // no lookup.
                            if (revN > lastSyncedRev || lastSyncedRev <= 0) {
                                commits = Collections.emptyList();
                            } else {
                                commits = db.listEntries(syncRef, binding.toRef().getName(), new CommitRange(revN, RuleMode.INCLUDING, revN, RuleMode.INCLUDING, 1L));
                            }
                            synced = commits.size() > 0;
                        }
                    }
                    // if we cannot be sure whether the [already]-synced commit is in the ref's ancestor tree,
                    // we need to look any further
                    if (!synced) {
                        // Only unknown tips start the walk, so a repository whose refs are all
                        // synced walks nothing.
                        revWalk.markStart(revWalk.parseCommit(branchRef.getObjectId()));
                    }
                } catch (IncorrectObjectTypeException ex) {
                    // not a commit, whatever, skip
                } catch (IOException ex) {
                    throw TranslatorException.createFromCause(ex);
                }
            }

            RevCommit headCommit;
            // RevWalk emits each reachable commit once, even when several tips share history.
            while ((headCommit = revWalk.next()) != null) {
                ObjectRef headRef = ObjectRef.wrap(headCommit);
                BranchLocator locator = db.loadCommit(headRef);
                if (locator == null) {
                    continue;
                }
                Branch binding = locator.branchOf(branchRule);
                if (binding == null) {
                    continue;
                }
                long revN = locator.getMinimalRevision();
                List<?> commits;
                if (revN > lastSyncedRev || lastSyncedRev <= 0) {
                    commits = Collections.emptyList();
                } else {
                    commits = db.listEntries(syncRef, binding.toRef().getName(), new CommitRange(revN, RuleMode.INCLUDING, revN, RuleMode.INCLUDING, 1L));
                }
                if (commits.size() > 0) {
                    // Marking a known commit uninteresting keeps the walk from collecting its
                    // ancestors, which the index already covers.
                    revWalk.markUninteresting(headCommit);
                    continue;
                }

                // Keyed by the locator's branch and minimal revision, so when two commits share
                // that pair only the one walked later is kept.
                BranchRevisionKey bindingRevisionKey = new BranchRevisionKey(binding, revN);
                branchCommits.put(bindingRevisionKey, headRef);
            }
        } catch (IOException ex) {
            throw TranslatorException.createFromCause(ex);
        } catch (RepoException ex) {
            throw TranslatorException.createFromCause(ex);
        } finally {
            // Dispose runs on every path, including the rethrown failures.
            revWalk.dispose();
        }

        return new BranchCommitMap(branchCommits);
    }

    private final Map<BranchRevisionKey, ObjectRef> commitsByBranch;

    /**
     * Keeps the given map itself, not a copy.
     */
    public BranchCommitMap(Map<BranchRevisionKey, ObjectRef> commitsByBranch) {
        this.commitsByBranch = commitsByBranch;
    }

    @Override
    public ObjectRef resolveCommit(Branch branch, long revNumber) {
        BranchRevisionKey key = new BranchRevisionKey(branch, revNumber);
        // Returns null for a branch and revision that are not in the loaded map.
        return commitsByBranch.get(key);
    }

    @Override
    public void recordCommit(ObjectRef ref, Branch branch, long revNumber) {
    }

    /**
     * Each key becomes a RevisionInfo named by the branch's full ref; the order follows HashMap
     * iteration and is unspecified.
     */
    public List<RevisionInfo> entries() {
        List<RevisionInfo> entries = new ArrayList<RevisionInfo>(commitsByBranch.size());
        for (Map.Entry<BranchRevisionKey, ObjectRef> entry : commitsByBranch.entrySet()) {
            BranchRevisionKey key = entry.getKey();
            ObjectRef oid = entry.getValue();
            entries.add(new RevisionInfo(key.branchBinding.toRef().getName(), key.revision, oid));
        }
        return entries;
    }
}
