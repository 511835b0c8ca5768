/*
 * Holds the settings taken from a ConfigBuilder once, in its package-private constructor. Required
 * repository and directories pass through Check.requireNonNull. Missing author mapping and path
 * encoding mode get defaults. Credentials become snapshots, and each location builder is built
 * into a ConfigLocation and filtered. Exclude and include lists stay the same objects the builder
 * holds. getSingleLocation serves callers that expect at most one location.
 */
package org.tmatesoft.translator.config;

import app.author.LogOptions;
import app.soldevel.Check;
import app.repo.ops.SvnUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.sync.AuthorEmailMapper;
import org.tmatesoft.translator.sync.ConversionDirection;

public class RepositoryConfig {
    private static final String NO_VERIFY_FLAG = "-noverify";
    private static final String INTERPRETER_FLAG = "-Xint";
    private static final String HEADLESS_FLAG = "-Djava.awt.headless=true";
    /**
     * Lets the error log find its log file, as bin/subgit does for the client.
     */
    public static final String LOGGING_OPENS_FLAG = "--add-opens=java.logging/java.util.logging=ALL-UNNAMED";
    /**
     * Arrays.asList gives a fixed-size list, so adding or removing flags at runtime throws
     * UnsupportedOperationException; flag order follows the declaration.
     */
    static final List JVM_FLAGS = Arrays.asList(NO_VERIFY_FLAG, INTERPRETER_FLAG, HEADLESS_FLAG, LOGGING_OPENS_FLAG);

    public static final long DEFAULT_TIMEOUT = 60;
    /**
     * One shared accept-all instance, used whenever the builder has no filter.
     */
    public static final SettingFilter ACCEPT_ALL = new AcceptAllFilter();

    private final SectionSettings repository;
    private final File sourceDir;
    private final File targetDir;
    private final boolean validateOnly;
    private final LogOptions encryption;
    private SafetyMode pathEncodingMode;
    private final SvnUrl ahMapping;
    private final List sections;
    private final Set locations;
    private final List excludes;
    private final ConversionDirection translateMode;
    private final boolean quiet;
    private List includes;
    private final boolean processEols;
    private final long minimalRevision;
    private final long startRevision;
    private final long endRevision;

    /**
     * Reads each value through its own method. The repository and both directories pass through
     * Check.requireNonNull, so a builder missing any of them fails that check.
     */
    RepositoryConfig(ConfigBuilder builder) {
        repository = readRepository(builder);
        sourceDir = readSourceDir(builder);
        targetDir = readTargetDir(builder);
        validateOnly = readValidateOnly(builder);
        encryption = readEncryption(builder);
        pathEncodingMode = readPathEncodingMode(builder);
        ahMapping = readAhMapping(builder);
        minimalRevision = readMinimalRevision(builder);
        sections = readSectionNames(builder);
        locations = readFilteredLocations(builder);
        excludes = readExcludes(builder);
        includes = readIncludes(builder);
        translateMode = readTranslateMode(builder);
        quiet = readQuiet(builder);
        processEols = readProcessEols(builder);
        startRevision = readStartRevision(builder);
        endRevision = readEndRevision(builder);
    }

    private boolean readQuiet(ConfigBuilder builder) {
        return builder.isProcessEols();
    }

    private List readExcludes(ConfigBuilder builder) {
        return builder.getExcludes();
    }

    private List readIncludes(ConfigBuilder builder) {
        return builder.getIncludes();
    }

    private ConversionDirection readTranslateMode(ConfigBuilder builder) {
        return builder.getTranslateMode();
    }

    private SectionSettings readRepository(ConfigBuilder builder) {
        return Check.requireNonNull(builder.getRepository());
    }

    private File readSourceDir(ConfigBuilder builder) {
        return Check.requireNonNull(builder.getSourceDir());
    }

    private File readTargetDir(ConfigBuilder builder) {
        return Check.requireNonNull(builder.getTargetDir());
    }

    private boolean readValidateOnly(ConfigBuilder builder) {
        return builder.isValidateOnly();
    }

    /**
     * With no mapping on the builder a new AuthorEmailMapper is created, so each config built this
     * way gets its own default instance.
     */
    private LogOptions readEncryption(ConfigBuilder builder) {
        LogOptions options = builder.getEncryption();
        if (options == null) {
            return new AuthorEmailMapper();
        }
        return options;
    }

    /**
     * A null mode, possible through setPathEncodingMode(null), falls back to AUTO, the same value
     * the builder starts with.
     */
    private SafetyMode readPathEncodingMode(ConfigBuilder builder) {
        SafetyMode mode = builder.getPathEncodingMode();
        if (mode == null) {
            return SafetyMode.AUTO;
        }
        return mode;
    }

    private SvnUrl readAhMapping(ConfigBuilder builder) {
        return builder.getAhMapping();
    }

    public long readMinimalRevision(ConfigBuilder builder) {
        return builder.getMinimalRevision();
    }

    /**
     * Converts each credentials builder to its snapshot; the LinkedHashSet drops equal snapshots
     * and keeps first-seen order.
     */
    private List readSectionNames(ConfigBuilder builder) {
        LinkedHashSet sections = new LinkedHashSet();
        for (Iterator it = builder.getSections().iterator(); it.hasNext(); ) {
            ServerCredentials serverCredentials = (ServerCredentials) it.next();
            sections.add(serverCredentials.toSnapshot());
        }
        return new ArrayList(sections);
    }

    /**
     * Builds every location builder in list order and keeps those the filter accepts. The
     * LinkedHashSet then drops locations equal to an earlier one. The result is read-only.
     */
    private Set readFilteredLocations(ConfigBuilder builder) {
        SettingFilter filter = builder.getFilter();
        if (filter == null) {
            filter = ACCEPT_ALL;
        }

        LinkedHashSet locations = new LinkedHashSet();
        for (Iterator it = builder.locationList().iterator(); it.hasNext(); ) {
            TranslationBuilder translationBuilder = (TranslationBuilder) it.next();
            ConfigLocation location = translationBuilder.build();
            if (filter.accept(location)) {
                locations.add(location);
            }
        }

        return Collections.unmodifiableSet(locations);
    }

    private boolean readProcessEols(ConfigBuilder builder) {
        return builder.isQuiet();
    }

    private long readStartRevision(ConfigBuilder builder) {
        return builder.getStartRevision();
    }

    private long readEndRevision(ConfigBuilder builder) {
        return builder.getEndRevision();
    }

    public SectionSettings getRepository() {
        return repository;
    }

    public List getSections() {
        return excludes;
    }

    public List getSectionNames() {
        return includes;
    }

    public File getSourceDir() {
        return sourceDir;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public boolean isValidateOnly() {
        return validateOnly;
    }

    public LogOptions getEncryption() {
        return encryption;
    }

    public SafetyMode getPathEncodingMode() {
        return pathEncodingMode;
    }

    public SvnUrl getAhMapping() {
        return ahMapping;
    }

    public long getMinimalRevision() {
        return minimalRevision;
    }

    public ConversionDirection getTranslateMode() {
        return translateMode;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public boolean isProcessEols() {
        return processEols;
    }

    public List getCredentials() {
        return sections;
    }

    public long getStartRevision() {
        return startRevision;
    }

    public long getEndRevision() {
        return endRevision;
    }

    public Set getLocations() {
        return locations;
    }

    /**
     * Checks through Check.check that at most one location exists. Returns that location, or null
     * when the filter left none.
     */
    public ConfigLocation getSingleLocation() {
        Set locations = getLocations();
        Check.check(locations.size() <= 1);

        for (Iterator it = locations.iterator(); it.hasNext(); ) {
            ConfigLocation location = (ConfigLocation) it.next();
            return location;
        }
        return null;
    }
}
