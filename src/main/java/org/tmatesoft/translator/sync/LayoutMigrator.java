/*
 * Moves a Git repository that is linked to a single Subversion remote from its stored branch
 * layout to a new one. migrate opens the repository on demand and returns early when there is no
 * remote config or the layouts already match. Otherwise it checks that the two layouts share their
 * paths, renames refs, moves revision mappings and finally writes the new layout into the remote
 * config. The repository handle, the current layout and the repository id are loaded on first use
 * and cached in fields. migrate closes the handle in its finally block whatever happens.
 */
package org.tmatesoft.translator.sync;

import app.soldevel.BranchEntry;
import app.soldevel.CommitInfo;
import app.soldevel.IoUtils;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.CommitRange;
import app.repo.ops.FileSystemOps;
import app.repo.ops.MetadataStorage;
import app.repo.ops.ProxySettings;
import app.repo.ops.RefUpdateOp;
import app.repo.ops.RevisionInfo;
import app.repo.ops.RuleMode;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang.ObjectUtils;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;
import app.errors.RepoException;

public class LayoutMigrator {

    private final File gitDirectory;
    private final Layout newLayout;

    /**
     * Lazily filled caches; every private step reaches the repository, layout and id through their
     * getters so each is loaded at most once per opened handle.
     */
    private Layout currentLayout;
    private RepoContext repository;
    private String repositoryId;
    /**
     * Kept apart from repositoryId because a loaded id may be null; the flag stops
     * loadRepositoryId from running again in that case.
     */
    private boolean repositoryIdLoaded;

    public LayoutMigrator(File gitDirectory, RepositoryContext repositoryContext) {
        this(gitDirectory, repositoryContext.getMapping());
    }

    public LayoutMigrator(File gitDirectory, Layout newLayout) {
        this.gitDirectory = gitDirectory;
        this.newLayout = newLayout;
    }

    /**
     * Fails with TranslatorException before any change when the layouts are incompatible or there
     * is more than one remote. The finally runs even when migration throws, so a later call
     * reopens a fresh handle.
     */
    public void migrate() throws TranslatorException {
        try {
            // This first call also opens the repository as a side effect of getRemoteConfigs.
            if (getRemoteConfigs().size() == 0) {
                // No remote config, nothing to migrate
                return;
            }
            if (getCurrentLayout().equals(getNewLayout())) {
                // The repository already has the new layout
                return;
            }
            // Checked before any ref or mapping is touched, so an incompatible layout leaves the
            // repository unchanged.
            checkLayoutCompatibility();
            applyMigration();
        } finally {
            closeRepository();
        }
    }

    private File getGitDirectory() {
        return gitDirectory;
    }

    private Layout getNewLayout() {
        return newLayout;
    }

    private Layout getCurrentLayout() throws TranslatorException {
        if (currentLayout == null) {
            currentLayout = loadCurrentLayout();
        }
        return currentLayout;
    }

    private RepoContext getRepository() throws TranslatorException {
        if (repository == null) {
            repository = openRepository();
        }
        return repository;
    }

    private String getRepositoryId() throws TranslatorException {
        if (repositoryId == null && !repositoryIdLoaded) {
            repositoryId = loadRepositoryId();
            repositoryIdLoaded = true;
        }
        return repositoryId;
    }

    /**
     * Nulling the field lets getRepository open a new handle if this object is used again after
     * migrate.
     */
    private void closeRepository() {
        if (repository != null) {
            repository.close();
            repository = null;
        }
    }

    private Layout loadCurrentLayout() throws TranslatorException {
        return getSingleRemoteConfig().getBranchConfig();
    }

    /**
     * Throws for zero or several remotes and returns the only entry when there is exactly one.
     */
    private BranchEntry getSingleRemoteConfig() throws TranslatorException {
        Collection<BranchEntry> configs = getRemoteConfigs();
        if (configs.size() != 1) {
            throw TranslatorException.createFormatted(
                "Unable to migrate to the new layout in Git repository at '%s': " +
                "it should have single remote config.",
                getGitDirectory());
        }
        return configs.iterator().next();
    }

    private Collection<BranchEntry> getRemoteConfigs() throws TranslatorException {
        return getRepository().getSvnLayout().getRemotes();
    }

    private MetadataStorage getStore() throws TranslatorException {
        return getRepository().getRevisionIndex();
    }

    /**
     * Opens the working copy with default proxy and file system settings and wraps RepoException
     * like every other repository call here.
     */
    private RepoContext openRepository() throws TranslatorException {
        try {
            return RepoContext.openWorkingCopy(getGitDirectory(), ProxySettings.DEFAULT, FileSystemOps.DEFAULT);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Connects to the remote of the single config and asks it for its UUID; getRepositoryId caches
     * the result, and it keys every mapping lookup, creation and deletion.
     */
    private String loadRepositoryId() throws TranslatorException {
        CommitInfo commitInfo = getRepository().openRemote(getSingleRemoteConfig());
        try {
            return commitInfo.fetchUuid(false);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Trunk, tags and branches must have equal paths in both layouts, where two missing entries
     * count as equal. Each extra ref of the current layout needs a path-equal extra ref in the new
     * one, but the new layout may add its own. Example: current extras {a, b} against new {a, b,
     * c} pass, while current {a, d} against new {a, b} fails on d.
     */
    private void checkLayoutCompatibility() throws TranslatorException {
        Layout currentLayout = getCurrentLayout();
        Layout newLayout = getNewLayout();

        boolean compatible = true;

        compatible = compatible && isSameEntry(currentLayout.getTrunk(), newLayout.getTrunk());
        compatible = compatible && isSameEntry(currentLayout.getTags(), newLayout.getTags());
        compatible = compatible && isSameEntry(currentLayout.getBranches(), newLayout.getBranches());

        // A null extra-ref set is treated as empty, so a layout without extras matches any new set
        // of extras.
        Collection<Branch> currentBranches = currentLayout.getExtraRefs() == null ? Collections.<Branch>emptySet() : currentLayout.getExtraRefs();
        Collection<Branch> newBranches = newLayout.getExtraRefs() == null ? Collections.<Branch>emptySet() : newLayout.getExtraRefs();

        next_current_branch:
        for (Branch currentEntry : currentBranches) {
            boolean foundSimilar = false;
            for (Branch newEntry : newBranches) {
                if (isSameEntry(currentEntry, newEntry)) {
                    foundSimilar = true;
                    break;
                }
            }
            // One unmatched entry decides the result, so the labelled break leaves the outer loop
            // at once.
            if (!foundSimilar) {
                compatible = false;
                break next_current_branch;
            }
        }

        if (!compatible) {
            throw TranslatorException.createFormatted("Unable to migrate to the new layout in Git repository at '%s': " +
                "the new layout is not compatible with the original one.", getGitDirectory());
        }
    }

    /**
     * ObjectUtils.equals is null-safe: two null paths compare equal, one null against a path does
     * not.
     */
    private boolean isSameEntry(Branch first, Branch second) {
        return ObjectUtils.equals(entryName(first), entryName(second));
    }

    private String entryName(Branch entry) {
        if (entry == null) {
            return null;
        }
        return entry.getPath();
    }

    /**
     * The config is rewritten last, so if either relocation pass throws, the remote config keeps
     * the old layout.
     */
    private void applyMigration() throws TranslatorException {
        removeOldBranches();
        removeOldMappings();
        replaceLayoutConfig();
    }

    private void removeOldBranches() throws TranslatorException {
        // Copies each old ref to its new name one by one, then deletes the old refs.
        deleteReferences(relocateRefs());
    }

    private void removeOldMappings() throws TranslatorException {
        // Copies the mappings of each old ref to its new name, then deletes the old mappings.
        deleteMappings(relocateMappings());
    }

    private void replaceLayoutConfig() throws TranslatorException {
        final Layout newLayout = getNewLayout();
        final BranchEntry oldEntry = getSingleRemoteConfig();
        final BranchEntry newEntry = new BranchEntry(oldEntry.getRemoteName(),
                oldEntry.getUrlConfig(), newLayout, oldEntry.getRewriteUuid(), oldEntry.isHidden());
        try {
            getRepository().getSvnLayout().addRemote(newEntry);
            getRepository().getSvnLayout().save(
                    getRepository(), getRepository().getSvnConfig(),
                    getRepository().getSvnState());
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Refs outside the current layout, or whose name would not change, are skipped. Each moved ref
     * goes into oldBranches, which is returned for later deletion, and into newBranches, used for
     * rollback. On any failure the new refs made so far are deleted, cleanup errors are only
     * logged and the original error is rethrown wrapped; old refs are never deleted here.
     */
    private Collection<BranchName> relocateRefs() throws TranslatorException {
        Collection<BranchName> oldBranches = new HashSet<BranchName>();
        Collection<BranchName> newBranches = new HashSet<BranchName>();
        try {
            for (BranchName oldRef : listOldRefs()) {
                BranchName newRef = toNewReference(oldRef);
                if (newRef == null || newRef.equals(oldRef)) {
                    continue;
                }
                // A ref already present under the new name stops the whole pass instead of being
                // overwritten, which triggers the rollback below.
                if (hasNewReference(newRef)) {
                    throw TranslatorException.createFormatted("Unable to migrate to the new layout in Git repository at '%s': " +
                        "both old-fashion '%s' and new-fashion '%s' references exist.", getGitDirectory(), oldRef.getName(), newRef.getName());
                }
                moveReference(oldRef, newRef);
                oldBranches.add(oldRef);
                newBranches.add(newRef);
            }
            return oldBranches;
        } catch (Throwable th) {
            try {
                deleteReferences(newBranches);
            } catch (Throwable e) {
                ErrorLog.getInstance().logException(e);
            }
            throw TranslatorException.createFromCause(th);
        }
    }

    /**
     * Same copy-then-delete scheme as relocateRefs, applied to the mappings. The names come from
     * the repository's revision map files.
     */
    private Collection<BranchName> relocateMappings() throws TranslatorException {
        Collection<BranchName> oldBranches = new HashSet<BranchName>();
        Collection<BranchName> newBranches = new HashSet<BranchName>();
        try {
            for (BranchName oldRef : listMappings()) {
                BranchName newRef = toNewReference(oldRef);
                if (newRef == null || newRef.equals(oldRef)) {
                    continue;
                }
                // Same clash rule as for refs: existing mappings under the new name abort the pass
                // and roll back the mappings already copied.
                if (hasMappings(newRef)) {
                    throw TranslatorException.createFormatted("Unable to migrate to the new layout in Git repository at '%s': " +
                        "both mappings for old-fashion '%s' and new-fashion '%s' references exist.", getGitDirectory(), oldRef.getName(), newRef.getName());
                }
                moveMappings(oldRef, newRef);
                oldBranches.add(oldRef);
                newBranches.add(newRef);
            }
            return oldBranches;
        } catch (Throwable th) {
            try {
                deleteMappings(newBranches);
            } catch (Throwable e) {
                ErrorLog.getInstance().logException(e);
            }
            throw TranslatorException.createFromCause(th);
        }
    }

    private void deleteMappings(Collection<BranchName> branches) throws TranslatorException {
        for (BranchName oldRef : branches) {
            deleteMapping(oldRef);
        }
    }

    /**
     * Maps an old ref through the shared path. The current layout finds the entry matching the
     * ref, and the new layout is then searched with that entry's path. It returns null when the
     * ref lies outside the current layout. It throws when the path has no entry in the new layout,
     * since that ref could not be carried over.
     */
    private BranchName toNewReference(BranchName oldRef) throws TranslatorException {
        Branch branchEntry = getCurrentLayout().findSpecForPath(oldRef);
        if (branchEntry == null) {
            // The ref is not part of the current layout
            return null;
        }
        String branchName = branchEntry.getPath();
        branchEntry = getNewLayout().findSpecForRef(branchName);
        if (branchEntry == null) {
            // The new layout has no entry with that name
            throw TranslatorException.createFormatted("Unable to migrate to the new layout in Git repository at '%s': " +
                    "old-fashion '%s' reference has no new-fashion analog.", getGitDirectory(), oldRef.getName());
        }
        return branchEntry.toRef();
    }

    private Collection<BranchName> listOldRefs() throws TranslatorException {
        try {
            return getRepository().listBranchRefs();
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    private Collection<BranchName> listMappings() throws TranslatorException {
        try {
            return getRepository().listWorkingFiles();
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Any non-null lookup result for the name counts as an existing ref.
     */
    private boolean hasNewReference(BranchName refName) throws TranslatorException {
        try {
            return getRepository().findBlob(refName) != null;
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Resolves what the old ref points to and writes that target under the new name; the old ref
     * stays until deleteReferences runs.
     */
    private void moveReference(BranchName oldName, BranchName newName) throws TranslatorException {
        try {
            RevisionTarget revisionTarget = getRepository().resolveBranch(oldName);
            RefUpdateOp.applyTree(getRepository(), newName, revisionTarget);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    private void deleteReference(BranchName name) throws TranslatorException {
        try {
            RefUpdateOp.deleteRef(getRepository(), name);
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * The first failing delete throws, and the remaining names are left untouched.
     */
    private void deleteReferences(Collection<BranchName> names) throws TranslatorException {
        for (BranchName ref : names) {
            deleteReference(ref);
        }
    }

    /**
     * Queries store entries of the branch for revisions from 0 inclusive up to Long.MAX_VALUE
     * exclusive; any result means the new name is already taken.
     */
    private boolean hasMappings(BranchName branchName) throws TranslatorException {
        CommitRange range = new CommitRange(0L, RuleMode.INCLUDING, Long.MAX_VALUE, RuleMode.EXCLUDING, 1L);
        try {
            return getStore().listEntries(getRepositoryId(), branchName.getName(), range).size() > 0;
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Copies every store entry of the old branch to the new name with the same revision and commit
     * id. The old entries stay in place until deleteMapping removes them.
     */
    private void moveMappings(BranchName oldName, BranchName newName) throws TranslatorException {
        CommitRange allRevisionsRange = new CommitRange(0L, RuleMode.INCLUDING, Long.MAX_VALUE, RuleMode.EXCLUDING, -1L);
        try {
            for (RevisionInfo mapping : (Collection<RevisionInfo>) getStore().listEntries(getRepositoryId(), oldName.getName(), allRevisionsRange)) {
                getStore().createNode(getRepositoryId(), newName.getName(), mapping.getRevision(), mapping.getCommitId());
            }
            // Also carry over the file-based copy of the metadata, if there is one
            File storeFile = getRepository().getWorkingCopy().getRevMapFileForBranch(oldName, getRepositoryId());
            File targetFile = getRepository().getWorkingCopy().getRevMapFileForBranch(newName, getRepositoryId());
            // The file is moved only when both paths exist and the old one is a regular file;
            // otherwise the store copy alone is carried over.
            if (storeFile != null && targetFile != null && storeFile.isFile()) {
                IoUtils.moveTree(storeFile, targetFile);
            }
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Removes the store node and any rev-map file of the branch, then flushes the repository after
     * each single branch.
     */
    private void deleteMapping(BranchName branchName) throws TranslatorException {
        try {
            getStore().deleteNode(getRepositoryId(), branchName.getName());
            File file = getRepository().getWorkingCopy().getRevMapFileForBranch(branchName, getRepositoryId());
            if (file != null && file.isFile()) {
                IoUtils.deleteFile(file);
            }
            getRepository().flush();
        } catch (RepoException e) {
            throw TranslatorException.createFromCause(e);
        }
    }
}
