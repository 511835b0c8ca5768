/*
 * Holds one translation location's settings, taken from a TranslationBuilder when it is
 * constructed and never changed afterwards. Required values pass through Check.requireNonNull
 * during construction; the translation root may stay null. equals and hashCode use the same subset
 * of fields, so RepositoryConfig's LinkedHashSet treats locations that match on that subset as
 * one.
 */
package org.tmatesoft.translator.config;

import app.soldevel.Check;
import app.author.LogOptions;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.sync.RepositoryContext;

public class ConfigLocation {
    public static final boolean DEFAULT_PROCESS_EXTERNALS = false;
    public static final boolean DEFAULT_PROCESS_EOLS = true;
    public static final boolean DEFAULT_PROCESS_IGNORES = true;
    public static final boolean DEFAULT_PROCESS_TAGS = false;
    public static final boolean DEFAULT_PROCESS_RENAMES = true;

    private final String locationId;
    private final String translationRoot;
    private final RepositoryContext layout;
    private final File gitRepositoryRoot;
    private final LogOptions authorMapping;
    private final String pathEncoding;
    private final boolean processExternals;
    private final boolean processEols;
    private final boolean processIgnores;
    private final boolean processTags;
    private final boolean processRenames;
    private final List javaOptions;
    private final long minimalRevision;
    private final boolean processLegacy;
    private final boolean processLinks;

    /**
     * Package-private, so locations come only from a TranslationBuilder. Location id, repository
     * root, layout, author mapping and path encoding pass through Check.requireNonNull here.
     * equals, hashCode and toString rely on those values being present.
     */
    ConfigLocation(TranslationBuilder builder) {
        locationId = readLocationId(builder);
        translationRoot = readTranslationRoot(builder);
        layout = readLayout(builder);
        gitRepositoryRoot = readGitRepositoryRoot(builder);
        authorMapping = readAuthorMapping(builder);
        pathEncoding = readPathEncoding(builder);
        processExternals = readProcessExternals(builder);
        processEols = readProcessEols(builder);
        processIgnores = readProcessIgnores(builder);
        processTags = readProcessTags(builder);
        processRenames = readProcessRenames(builder);
        javaOptions = readJavaOptions(builder);
        minimalRevision = readMinimalRevision(builder);
        processLegacy = readProcessLinks(builder);
        processLinks = readProcessLegacy(builder);
    }

    /**
     * The builder's revision value becomes this location's minimal revision as is, with no range
     * check here.
     */
    private long readMinimalRevision(TranslationBuilder builder) {
        return builder.getRevision();
    }

    private List readJavaOptions(TranslationBuilder builder) {
        return builder.getExtraArgs();
    }

    private String readLocationId(TranslationBuilder builder) {
        return Check.requireNonNull(builder.getRemoteName());
    }

    /**
     * Not null-checked, unlike the other reference fields, which is why equals and hashCode guard
     * this field alone.
     */
    private String readTranslationRoot(TranslationBuilder builder) {
        return builder.getBranch();
    }

    private File readGitRepositoryRoot(TranslationBuilder builder) {
        return Check.requireNonNull(builder.getDirectory());
    }

    private RepositoryContext readLayout(TranslationBuilder builder) {
        return Check.requireNonNull(builder.getMapping());
    }

    private LogOptions readAuthorMapping(TranslationBuilder builder) {
        return Check.requireNonNull(builder.getIdentity());
    }

    private String readPathEncoding(TranslationBuilder builder) {
        return Check.requireNonNull(builder.getTemplate());
    }

    private boolean readProcessExternals(TranslationBuilder builder) {
        return builder.isIgnoreErrors();
    }

    private boolean readProcessEols(TranslationBuilder builder) {
        return builder.isFetchAll();
    }

    private boolean readProcessIgnores(TranslationBuilder builder) {
        return builder.isUseCache();
    }

    private boolean readProcessTags(TranslationBuilder builder) {
        return builder.isEnforceLimits();
    }

    private boolean readProcessRenames(TranslationBuilder builder) {
        return builder.isDetectEncoding();
    }

    private boolean readProcessLinks(TranslationBuilder builder) {
        return builder.isDryRun();
    }

    private boolean readProcessLegacy(TranslationBuilder builder) {
        return builder.isForce();
    }

    public String getLocationId() {
        return locationId;
    }

    public List getJavaOptions() {
        return javaOptions;
    }

    public long getMinimalRevision() {
        return minimalRevision;
    }

    public String getTranslationRoot() {
        return translationRoot;
    }

    public RepositoryContext getLayout() {
        return layout;
    }

    public File getGitRepositoryRoot() {
        return gitRepositoryRoot;
    }

    public LogOptions getAuthorMapping() {
        return authorMapping;
    }

    public String getPathEncoding() {
        return pathEncoding;
    }

    public boolean isProcessExternals() {
        return processExternals;
    }

    public boolean isProcessEols() {
        return processEols;
    }

    public boolean isProcessIgnores() {
        return processIgnores;
    }

    public boolean isProcessTags() {
        return processTags;
    }

    public boolean isProcessRenames() {
        return processRenames;
    }

    public boolean isProcessLegacy() {
        return processLegacy;
    }

    public boolean isProcessLinks() {
        return processLinks;
    }

    /**
     * Compares minimal revision, four of the flags, the required references and the translation
     * root. Renames, legacy and links flags are not compared, so two locations differing only
     * there are equal, and a set keeps whichever came first. Only the translation root needs a
     * null guard, because the constructor checks the other reference fields.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConfigLocation other = (ConfigLocation) o;
        if (minimalRevision != other.minimalRevision) {
            return false;
        }
        if (processEols != other.processEols) {
            return false;
        }
        if (processExternals != other.processExternals) {
            return false;
        }
        if (processIgnores != other.processIgnores) {
            return false;
        }
        if (processTags != other.processTags) {
            return false;
        }
        if (!authorMapping.equals(other.authorMapping)) {
            return false;
        }
        if (!gitRepositoryRoot.equals(other.gitRepositoryRoot)) {
            return false;
        }
        if (!javaOptions.equals(other.javaOptions)) {
            return false;
        }
        if (!layout.equals(other.layout)) {
            return false;
        }
        if (!locationId.equals(other.locationId)) {
            return false;
        }
        if (!pathEncoding.equals(other.pathEncoding)) {
            return false;
        }
        if (translationRoot != null ? !translationRoot.equals(other.translationRoot) : other.translationRoot != null) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the same fields equals compares, each step multiplying by 31, so equal locations get
     * equal hashes. The long revision is folded by XOR of its halves. For 4294967297 (high 1, low
     * 1) this gives 4294967296, which casts to int 0.
     */
    public int hashCode() {
        int result = locationId.hashCode();
        result = 31 * result + (translationRoot != null ? translationRoot.hashCode() : 0);
        result = 31 * result + layout.hashCode();
        result = 31 * result + gitRepositoryRoot.hashCode();
        result = 31 * result + authorMapping.hashCode();
        result = 31 * result + pathEncoding.hashCode();
        result = 31 * result + (processExternals ? 1 : 0);
        result = 31 * result + (processEols ? 1 : 0);
        result = 31 * result + (processIgnores ? 1 : 0);
        result = 31 * result + (processTags ? 1 : 0);
        result = 31 * result + javaOptions.hashCode();
        result = 31 * result + (int) (minimalRevision ^ (minimalRevision >>> 32));
        return result;
    }

    /**
     * Prints under the label "LocationOptions" and leaves out the legacy and links flags.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LocationOptions");
        sb.append("[locationId='").append(locationId).append('\'');
        sb.append(", translationRoot='").append(translationRoot).append('\'');
        sb.append(", layout=").append(layout);
        sb.append(", gitRepositoryRoot=").append(gitRepositoryRoot);
        sb.append(", authorMapping=").append(authorMapping);
        sb.append(", pathEncoding='").append(pathEncoding).append('\'');
        sb.append(", processExternals=").append(processExternals);
        sb.append(", processEols=").append(processEols);
        sb.append(", processIgnores=").append(processIgnores);
        sb.append(", processTags=").append(processTags);
        sb.append(", processRenames=").append(processRenames);
        sb.append(", javaOptions=").append(javaOptions);
        sb.append(", minimalRevision=").append(minimalRevision);
        sb.append(']');
        return sb.toString();
    }
}
