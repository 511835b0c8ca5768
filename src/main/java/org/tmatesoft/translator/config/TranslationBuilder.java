/*
 * Mutable holder for the options of one translation run against a named remote. Values are set
 * either through fluent with* methods that return this, or through plain void setters. build()
 * hands the builder itself to the ConfigLocation constructor. The constructor fixes the defaults:
 * fetch all, use cache and detect encoding on; ignore errors, enforce limits, dry run and force
 * off; revision -1.
 */
package org.tmatesoft.translator.config;

import app.author.LogOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.sync.RepositoryContext;

public class TranslationBuilder {

    /**
     * Final, so the remote cannot change after construction, unlike every other option.
     */
    private final String remoteName;

    private String branch;

    private RepositoryContext mapping;

    private File directory;

    private LogOptions identity;

    private String template;

    private boolean ignoreErrors;

    private boolean fetchAll;

    private boolean useCache;

    private boolean enforceLimits;

    private boolean detectEncoding;

    private boolean dryRun;

    private boolean force;

    /**
     * withExtraArg appends to this list in call order. getExtraArgs returns this same list, so
     * changes made through it reach the builder.
     */
    private final List extraArgs = new ArrayList();

    /**
     * Stays -1 unless setRevision is called.
     */
    private long revision;

    public TranslationBuilder(String remoteName) {
        this.remoteName = remoteName;
        this.ignoreErrors = false;
        this.fetchAll = true;
        this.useCache = true;
        this.enforceLimits = false;
        this.detectEncoding = true;
        this.revision = -1;
        this.dryRun = false;
        this.force = false;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getBranch() {
        return branch;
    }

    public TranslationBuilder withBranch(String branch) {
        this.branch = branch;
        return this;
    }

    public RepositoryContext getMapping() {
        return mapping;
    }

    public TranslationBuilder withMapping(RepositoryContext mapping) {
        this.mapping = mapping;
        return this;
    }

    /**
     * Each call adds one entry; duplicates and nulls are kept.
     */
    public TranslationBuilder withExtraArg(String extraArg) {
        this.extraArgs.add(extraArg);
        return this;
    }

    public List getExtraArgs() {
        return extraArgs;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public long getRevision() {
        return revision;
    }

    public File getDirectory() {
        return directory;
    }

    public TranslationBuilder withDirectory(File directory) {
        this.directory = directory;
        return this;
    }

    public LogOptions getIdentity() {
        return identity;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }

    public TranslationBuilder withIdentity(LogOptions identity) {
        this.identity = identity;
        return this;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public TranslationBuilder withIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
        return this;
    }

    public boolean isFetchAll() {
        return fetchAll;
    }

    public TranslationBuilder withFetchAll(boolean fetchAll) {
        this.fetchAll = fetchAll;
        return this;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public TranslationBuilder withUseCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }

    public boolean isEnforceLimits() {
        return enforceLimits;
    }

    public TranslationBuilder withEnforceLimits(boolean enforceLimits) {
        this.enforceLimits = enforceLimits;
        return this;
    }

    public boolean isDetectEncoding() {
        return detectEncoding;
    }

    public TranslationBuilder withDetectEncoding(boolean detectEncoding) {
        this.detectEncoding = detectEncoding;
        return this;
    }

    /**
     * Passes the builder itself to ConfigLocation; each call creates a new ConfigLocation.
     */
    public ConfigLocation build() {
        return new ConfigLocation(this);
    }
}
