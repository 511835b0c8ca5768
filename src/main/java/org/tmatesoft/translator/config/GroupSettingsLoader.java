/*
 * Fills one location of a ConfigBuilder from a server group's settings. build adds a location
 * named after the group and copies directory, root, flags, extra arguments and revision. It also
 * builds and validates the repository layout and loads the author mapping. Layout rules are that
 * trunk must be a single non-wildcard path, shelves must be a wildcard mapping, and branches and
 * tags each need at least one wildcard entry. Each build call adds another location.
 */
package org.tmatesoft.translator.config;

import app.author.AuthorMapFile;
import app.author.LogOptions;
import app.errors.RepoException;
import app.repo.ops.Branch;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.tmatesoft.translator.sync.AuthorEmailMapper;
import org.tmatesoft.translator.sync.FileSource;
import org.tmatesoft.translator.sync.RepositoryContext;
import org.tmatesoft.translator.util.TranslatorException;

public class GroupSettingsLoader {
    private final ConfigBuilder builder;
    private final ServerGroup group;
    private final String groupName;

    public GroupSettingsLoader(ConfigBuilder builder, ServerGroup group, String groupName) {
        this.builder = builder;
        this.group = group;
        this.groupName = groupName;
    }

    /**
     * The location is added to the builder before any check runs, so if a later layout or
     * author-mapping step throws, a partly filled location stays in the builder's list.
     */
    public void build() throws TranslatorException {
        TranslationBuilder locationBuilder = builder.addLocation(groupName);

        File repository = group.getRepositoryDir();
        // With no repository directory the location's directory stays unset, and ConfigLocation
        // requires it to be non-null when buildOptions later runs.
        if (repository != null) {
            locationBuilder.withDirectory(FileSource.forDirectory(repository).getDir());
        }

        locationBuilder.withBranch(group.getTranslationRoot());

        RepositoryContext layout = buildLayout();
        locationBuilder.withMapping(layout);

        LogOptions authorMapping = loadAuthorMapping();
        locationBuilder.withIdentity(authorMapping);

        locationBuilder.setTemplate(group.getPathEncoding());

        locationBuilder.withIgnoreErrors(group.isStrictPaths());
        locationBuilder.withFetchAll(group.isVerifyTags());
        locationBuilder.withUseCache(group.isVerifyUrls());
        locationBuilder.withEnforceLimits(group.isIgnoreShelves());
        locationBuilder.withDetectEncoding(group.isSyncHistory());

        locationBuilder.setDryRun(group.isSkipEmptyCommits());
        locationBuilder.setForce(group.isKeepGitCommitTime());

        // Uses the group's local URLs when it has any, otherwise the builder's exclude list, and
        // appends each entry as an extra argument in list order.
        List args = group.hasLocalUrl() ? group.getLocalUrls() : builder.getExcludes();
        for (Iterator it = args.iterator(); it.hasNext(); ) {
            String url = (String) it.next();
            locationBuilder.withExtraArg(url);
        }

        locationBuilder.setRevision(group.getMinimalRevision());
    }

    /**
     * Missing options are rejected first, then every path is parsed, then checks run in the order
     * trunk, branches, shelves, tags, so only the first failure is reported.
     */
    private RepositoryContext buildLayout() throws TranslatorException {
        String translationRoot = group.getTranslationRoot();
        String trunkPath = group.getTrunk();
        List branchesPath = group.getBranchSpecs();
        String shelvesPath = group.getShelves();
        List tagsPath = group.getTagSpecs();

        // Each missing option is reported under the key as resolved for this group, not under the
        // bare key.
        trunkPath = requireOption(trunkPath, group.resolveOption(ServerGroup.TRUNK_KEY));
        branchesPath = requireOptionList(branchesPath, group.resolveOption(ServerGroup.BRANCHES_KEY));
        shelvesPath = requireOption(shelvesPath, group.resolveOption(ServerGroup.SHELVES_KEY));
        tagsPath = requireOptionList(tagsPath, group.resolveOption(ServerGroup.TAGS_KEY));

        Branch trunk = parseBranch(trunkPath, RepositoryContext.TRUNK_BINDING);
        List branches = parseBranches(branchesPath, RepositoryContext.BRANCHES_BINDING);
        Branch shelves = parseBranch(shelvesPath, RepositoryContext.SHELVES_BINDING);
        List tags = parseBranches(tagsPath, RepositoryContext.TAGS_BINDING);

        checkTrunk(trunk);
        checkWildcardList(SettingKey.PROJECT_BRANCHES, branches);
        checkShelves(shelves);
        checkWildcardList(SettingKey.PROJECT_TAGS, tags);

        return new RepositoryContext(translationRoot, trunk, branches, shelves, tags);
    }

    /**
     * A path without a colon, such as "trunk", gets the default binding's ref name as its target.
     * A path with a colon, such as "trunk:refs/heads/main", goes to the one-argument constructor,
     * whose errors are wrapped in a TranslatorException.
     */
    private Branch parseBranch(String path, Branch defaultBranch) throws TranslatorException {
        if (path.indexOf(":") < 0) {
            return new Branch(path, defaultBranch.toRef().getName());
        }
        try {
            return new Branch(path);
        } catch (Throwable e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * The LinkedHashSet drops entries that Branch.equals treats as equal while keeping first-seen
     * order; duplicate paths therefore collapse to one.
     */
    private List parseBranches(List list, Branch defaultBranch) throws TranslatorException {
        LinkedHashSet set = new LinkedHashSet(list.size());
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            String path = (String) it.next();
            set.add(parseBranch(path, defaultBranch));
        }

        return new ArrayList(set);
    }

    /**
     * Validation errors are reported under the trunk key, and a trunk containing a wildcard fails
     * with the format error, even if validation passed.
     */
    public void checkTrunk(Branch branch) throws TranslatorException {
        try {
            branch.validate();
        } catch (app.errors.ConfigException ex) {
            throw invalidOptionError(SettingKey.PROJECT_TRUNK, ex);
        }

        if (branch.hasWildcard()) {
            throw trunkFormatError();
        }
    }

    /**
     * Shelves must both validate and have wildcards on both its source and target sides.
     */
    private void checkShelves(Branch branch) throws TranslatorException {
        try {
            branch.validate();
        } catch (app.errors.ConfigException ex) {
            throw invalidOptionError(SettingKey.PROJECT_SHELVES, ex);
        }
        if (!isWildcardBranch(branch)) throw shelvesFormatError();
    }

    /**
     * Every entry is validated, and the first invalid entry throws at once. The list must also
     * hold at least one wildcard entry; plain entries may sit beside it.
     */
    private void checkWildcardList(SettingKey key, List list) throws TranslatorException {
        boolean matchesWildcard = false;

        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Branch branch = (Branch) it.next();

            try {
                branch.validate();
            } catch (app.errors.ConfigException ex) {
                throw invalidOptionError(key, ex);
            }

            if (isWildcardBranch(branch)) {
                matchesWildcard = true;
            }
        }

        if (!matchesWildcard) {
            throw listFormatError(key);
        }
    }

    /**
     * Both the source path and the target ref name must be wildcard patterns; any exception from
     * reading them is wrapped in a TranslatorException.
     */
    private boolean isWildcardBranch(Branch branch) throws TranslatorException {
        String sourceRef;
        String targetRef;
        try {
            sourceRef = branch.getPath();
            targetRef = branch.toRef().getName();
        } catch (Throwable e) {
            throw TranslatorException.createFromCause(e);
        }
        if (!isWildcardPattern(sourceRef) || !isWildcardPattern(targetRef))
            return false;
        return true;
    }

    private boolean isWildcardPattern(String sourceRef) {
        if (!sourceRef.endsWith("/*") && !sourceRef.equals("*"))
            return false;
        if (sourceRef.substring(0, sourceRef.length() - "*".length()).contains("*"))
            return false;
        return true;
    }

    private TranslatorException trunkFormatError() {
        return TranslatorException.createFormatted("Layout option '%s' should have format 'svnPath' or 'svnPath:refs/gitPath'.", SettingKey.PROJECT_TRUNK.getKey());
    }

    private TranslatorException listFormatError(SettingKey options) {
        return TranslatorException.createFormatted("At least one of layout options '%s' should have format 'svnPath/*' or 'svnPath/*:refs/gitPath/*'.", options);
    }

    private TranslatorException shelvesFormatError() {
        return TranslatorException.createFormatted("Layout option '%s' should have format 'svnPath/*' or 'svnPath/*:refs/gitPath/*'.", SettingKey.PROJECT_SHELVES.getKey());
    }

    private TranslatorException invalidOptionError(SettingKey options, app.errors.ConfigException ex) {
        return TranslatorException.createFormatted("Invalid layout option '%s': %s.", options, ex.getMessage());
    }

    private String requireOption(String option, SettingKey optionName) throws TranslatorException {
        if (option == null) {
            throw TranslatorException.createFormatted("Layout is not specified properly; '%s' option is missing.", optionName);
        }
        return option;
    }

    /**
     * An empty list counts as missing, the same as null.
     */
    private List requireOptionList(List options, SettingKey optionName) throws TranslatorException {
        if (options == null || options.isEmpty()) {
            throw TranslatorException.createFormatted("Layout is not specified properly; '%s' option is missing.", optionName);
        }
        return options;
    }

    /**
     * Falls back to an AuthorEmailMapper when the builder has no mapping. Without an authors file
     * that mapping is returned as is; otherwise the file is read with it, and read failures become
     * TranslatorException.
     */
    private LogOptions loadAuthorMapping() throws TranslatorException {
        LogOptions rc = builder.getEncryption();
        if (rc == null) {
            rc = new AuthorEmailMapper();
        }

        File authorsPath = group.getAuthorsFile();
        if (authorsPath == null) {
            return rc;
        }

        try {
            return AuthorMapFile.read(authorsPath, rc);
        } catch (RepoException ex) {
            throw TranslatorException.createFromCause(ex);
        }
    }
}
