/*
 * Collects translation settings through setters, then turns them into a RepositoryConfig with
 * buildOptions. Most setters return the builder for chaining. addSection and addLocation instead
 * return a new child builder, already appended to a list, for the caller to fill in. Child
 * builders are only turned into results inside buildOptions, so edits made to them before that
 * call are included. Each buildOptions call builds a fresh RepositoryConfig from the current
 * state.
 */
package org.tmatesoft.translator.config;

import app.author.LogOptions;
import app.repo.ops.SvnUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.sync.ConversionDirection;

public final class ConfigBuilder {
    private SectionSettings repository;
    private File sourceDir;
    private File targetDir;
    private boolean validateOnly;
    private LogOptions encryption;
    private SafetyMode pathEncodingMode;
    private SettingFilter filter;
    /**
     * Exclude and include lists are handed out live by their getters, and RepositoryConfig keeps
     * the same list objects, so later additions here also show up in an already built config.
     */
    private final List excludes = new ArrayList();
    private final List includes = new ArrayList();
    private ConversionDirection translateMode;
    private boolean quiet;
    private SvnUrl ahMapping;
    private long minimalRevision;
    private final List sections = new ArrayList();
    private final List locations = new ArrayList();
    private boolean processEols;
    private long startRevision;
    private long endRevision;

    /**
     * Path encoding starts as AUTO and EOL processing starts on, and every other field starts at
     * its Java default: null, false or 0.
     */
    public ConfigBuilder() {
        pathEncodingMode = SafetyMode.AUTO;
        processEols = true;
    }

    public SectionSettings getRepository() {
        return repository;
    }

    public ConfigBuilder setRepository(SectionSettings repository) {
        this.repository = repository;
        return this;
    }

    public File getSourceDir() {
        return sourceDir;
    }

    public ConfigBuilder setSourceDir(File sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public ConfigBuilder setTargetDir(File targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public SafetyMode getPathEncodingMode() {
        return pathEncodingMode;
    }

    /**
     * Unlike most setters here this returns void, so it cannot be chained.
     */
    public void setPathEncodingMode(SafetyMode pathEncodingMode) {
        this.pathEncodingMode = pathEncodingMode;
    }

    public ConfigBuilder addExclude(String exclude) {
        excludes.add(exclude);
        return this;
    }

    public ConfigBuilder addInclude(String include) {
        includes.add(include);
        return this;
    }

    public boolean isValidateOnly() {
        return validateOnly;
    }

    public void setValidateOnly(boolean validateOnly) {
        this.validateOnly = validateOnly;
    }

    public LogOptions getEncryption() {
        return encryption;
    }

    public ConfigBuilder setEncryption(LogOptions encryption) {
        this.encryption = encryption;
        return this;
    }

    public List getIncludes() {
        return includes;
    }

    public ConversionDirection getTranslateMode() {
        return translateMode;
    }

    public void setTranslateMode(ConversionDirection translateMode) {
        this.translateMode = translateMode;
    }

    public SvnUrl getAhMapping() {
        return ahMapping;
    }

    public void setAhMapping(SvnUrl project) {
        this.ahMapping = project;
    }

    public long getMinimalRevision() {
        return minimalRevision;
    }

    public void setMinimalRevision(long minimalRevision) {
        this.minimalRevision = minimalRevision;
    }

    public List getExcludes() {
        return excludes;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * The new credentials object is stored before it is returned, so values set on it later are
     * still read when buildOptions runs.
     */
    public ServerCredentials addSection(String name) {
        ServerCredentials credentials = new ServerCredentials(name);
        getSections().add(credentials);
        return credentials;
    }

    public List getSections() {
        return sections;
    }

    public SettingFilter getFilter() {
        return filter;
    }

    public void setFilter(SettingFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns the new location builder for the caller to configure; it is built into a
     * ConfigLocation only when buildOptions runs.
     */
    public TranslationBuilder addLocation(String remoteName) {
        TranslationBuilder options = new TranslationBuilder(remoteName);
        locationList().add(options);
        return options;
    }

    /**
     * Package-private so RepositoryConfig can walk the raw location builders; returns the live
     * list.
     */
    final List locationList() {
        return locations;
    }

    /**
     * Hands the whole builder to RepositoryConfig, whose constructor copies the values; calling it
     * again yields a separate config.
     */
    public RepositoryConfig buildOptions() {
        return new RepositoryConfig(this);
    }

    public void setStartRevision(long startRevision) {
        this.startRevision = startRevision;
    }

    public void setEndRevision(long endRevision) {
        this.endRevision = endRevision;
    }

    public long getStartRevision() {
        return startRevision;
    }

    public long getEndRevision() {
        return endRevision;
    }

    public boolean isProcessEols() {
        return processEols;
    }

    public void setProcessEols(boolean processEols) {
        this.processEols = processEols;
    }
}
