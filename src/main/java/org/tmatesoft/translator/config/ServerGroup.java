/*
 * Per-remote settings view over the shared configuration, built on AbstractSettings with a
 * namespace, a fallback section and a path. Most keys are declared against DUMMY_SECTION and
 * passed through resolveOption before each read or write. A few getters retry with
 * resolveFallbackOption when the first lookup finds nothing. Several flags instead check a
 * per-path key built with withSection(getPath()) and fall back to a global key. Numeric setters
 * treat a sentinel value as a request to remove the option, so the getter's default comes back.
 */
package org.tmatesoft.translator.config;

import app.soldevel.RepoContext;
import app.repo.ops.SvnUrl;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public class ServerGroup extends AbstractSettings {

    public static final String DEFAULT_TRUNK_REF = "refs/heads/master";

    public static final String BRANCHES_REF_PATTERN = "refs/heads/*";

    public static final String TAGS_REF_PATTERN = "refs/tags/*";

    public static final String SHELVES_REF_PATTERN = "refs/shelves/*";

    public static final String DEFAULT_TRUNK_SPEC = "trunk:" + DEFAULT_TRUNK_REF;

    public static final String DEFAULT_BRANCHES_SPEC = "branches/*:" + BRANCHES_REF_PATTERN;

    public static final String DEFAULT_TAGS_SPEC = "tags/*:" + TAGS_REF_PATTERN;

    public static final String DEFAULT_SHELVES_SPEC = "shelves/*:" + SHELVES_REF_PATTERN;


    private static final SettingKey URL_KEY = SettingKey.ofKey(DUMMY_SECTION, "url");

    private static final SettingKey AUTH_KEY = SettingKey.ofKey(DUMMY_SECTION, "auth");

    private static final SettingKey REPOSITORY_KEY = SettingKey.ofKey(DUMMY_SECTION, "repository");

    private static final SettingKey TRANSLATION_ROOT_KEY = SettingKey.ofKey(DUMMY_SECTION, "translationRoot");

    private static final SettingKey AUTHORS_FILE_KEY = SettingKey.ofKey(DUMMY_SECTION, "authorsFile");

    private static final SettingKey PATH_ENCODING_KEY = SettingKey.ofKey(DUMMY_SECTION, "pathEncoding");

    public static final SettingKey TRUNK_KEY = SettingKey.ofKey(DUMMY_SECTION, "trunk");

    public static final SettingKey BRANCHES_KEY = SettingKey.ofKey(DUMMY_SECTION, "branches");

    public static final SettingKey TAGS_KEY = SettingKey.ofKey(DUMMY_SECTION, "tags");

    public static final SettingKey SHELVES_KEY = SettingKey.ofKey(DUMMY_SECTION, "shelves");

    public static final SettingKey MINIMAL_REVISION_KEY = SettingKey.ofKey(DUMMY_SECTION, "minimalRevision");

    public static final SettingKey FETCH_INTERVAL_KEY = SettingKey.ofKey(DUMMY_SECTION, "fetchInterval");

    public static final SettingKey CONNECT_TIMEOUT_KEY = SettingKey.ofKey(DUMMY_SECTION, "connectTimeout");

    public static final SettingKey READ_TIMEOUT_KEY = SettingKey.ofKey(DUMMY_SECTION, "readTimeout");

    public static final SettingKey KEEP_GIT_COMMIT_TIME_KEY = SettingKey.ofKey(DUMMY_SECTION, "keepGitCommitTime");

    public static final String STANDARD_NAME = "std";

    public ServerGroup(ConfigFile config, SectionKey namespace, SectionKey fallback, String path) {
        super(config, namespace, fallback, path);
    }

    public File getConfigFile() {
        return getRepository().getConfigFile();
    }

    public void setUrl(SvnUrl url) {
        getRepository().setUrl(resolveOption(URL_KEY), url);
    }

    /**
     * An absent URL gives null; a stored value that SvnUrl cannot parse is wrapped as a
     * TranslatorException.
     */
    public SvnUrl getUrl() throws TranslatorException {
        final String value = getRepository().getString(resolveOption(URL_KEY));
        if (value != null) {
            try {
                return SvnUrl.parseEncoded(value);
            } catch (app.errors.ConfigException coreException) {
                throw TranslatorException.createFromCause(coreException);
            }
        }
        return null;
    }

    public void setTranslationRoot(String prefix) {
        getRepository().setString(resolveOption(TRANSLATION_ROOT_KEY), prefix);
    }

    public String getTranslationRoot() {
        // An absent option reads as the empty string, never null.
        return getRepository().getStringOrDefault(resolveOption(TRANSLATION_ROOT_KEY), "");
    }

    public File getRepositoryDir() throws TranslatorException {
        return getRepository().getFileChecked(resolveOption(REPOSITORY_KEY), false);
    }

    public String getTrunk() {
        return getRepository().getString(resolveOption(TRUNK_KEY));
    }

    public String getBranches() {
        return getRepository().getString(resolveOption(BRANCHES_KEY));
    }

    public List getBranchSpecs() {
        return getRepository().getStringList(resolveOption(BRANCHES_KEY));
    }

    public String getTags() {
        return getRepository().getString(resolveOption(TAGS_KEY));
    }

    public List getTagSpecs() {
        return getRepository().getStringList(resolveOption(TAGS_KEY));
    }

    public String getShelves() {
        return getRepository().getString(resolveOption(SHELVES_KEY));
    }

    public String getPathEncoding() {
        // Three-step lookup: the resolved option, then the fallback section's option, then
        // RepoContext.systemEncoding. A present but empty value at the first step stops the search
        // and is returned.
        String pathEncoding = getRepository().getStringOrDefault(resolveOption(PATH_ENCODING_KEY), null);
        if (pathEncoding == null) {
            pathEncoding = getRepository().getStringOrDefault(resolveFallbackOption(PATH_ENCODING_KEY), RepoContext.systemEncoding);
        }
        return pathEncoding;
    }

    public boolean hasLocalUrl() {
        return getRepository().getString(SettingKey.DEBUG_JAVA_OPTIONS.withSection(getPath())) != null;
    }

    public List getLocalUrls() {
        return getRepository().getListValues(SettingKey.DEBUG_JAVA_OPTIONS.withSection(getPath()));
    }

    public long getMinimalRevision() {
        // -1 means not set; setMinimalRevision removes the option for any value of 0 or less, so 0
        // reads back as -1.
        return getRepository().getLong(resolveOption(MINIMAL_REVISION_KEY), -1L);
    }

    public long getFetchInterval() {
        // Defaults when absent: fetch interval 60, connect timeout 30, read timeout 60. The
        // setters below remove the option on -1, which restores these defaults.
        return getRepository().getLong(resolveOption(FETCH_INTERVAL_KEY), 60L);
    }

    public long getConnectTimeout() {
        return getRepository().getLong(resolveOption(CONNECT_TIMEOUT_KEY), 30L);
    }

    public long getReadTimeout() {
        return getRepository().getLong(resolveOption(READ_TIMEOUT_KEY), 60L);
    }

    public File getAuthorsFile() {
        // Tries the resolved option and then the fallback one; returns null only when both are
        // missing or unresolvable.
        File file = getRepository().getFile(resolveOption(AUTHORS_FILE_KEY));
        if (file == null) {
            file = getRepository().getFile(resolveFallbackOption(AUTHORS_FILE_KEY));
        }
        return file;
    }

    public void setAuthorsFile(String value) {
        getRepository().setString(resolveOption(AUTHORS_FILE_KEY), value);
    }

    public void setPathEncoding(String value) {
        getRepository().setString(resolveOption(PATH_ENCODING_KEY), value);
    }

    public void setRepository(String value) {
        if (value != null) {
            // Separators are normalized to '/' before storing, so C:\repo is kept as C:/repo.
            value = value.replace(File.separatorChar, '/');
        }
        getRepository().setString(resolveOption(REPOSITORY_KEY), value);
    }

    public void setTrunk(String value) {
        getRepository().setString(resolveOption(TRUNK_KEY), value);
    }

    public void setBranches(String value) {
        getRepository().setString(resolveOption(BRANCHES_KEY), value);
    }

    public void setBranchSpecs(List value) {
        getRepository().setStringList(resolveOption(BRANCHES_KEY), value);
    }

    public void setTags(String value) {
        getRepository().setString(resolveOption(TAGS_KEY), value);
    }

    public void setTagSpecs(List value) {
        getRepository().setStringList(resolveOption(TAGS_KEY), value);
    }

    public void setShelves(String value) {
        getRepository().setString(resolveOption(SHELVES_KEY), value);
    }

    public void setShelfSpecs(List value) {
        getRepository().setStringList(resolveOption(SHELVES_KEY), value);
    }

    public boolean isStrictPaths() {
        // getBoolean with a default cannot tell an absent option from one set to that default, so
        // the per-path key is first checked for presence with getString. If the remote's path has
        // its own value, it wins; otherwise the global key is read, with default false. For
        // example, a global true and no per-path value give true, while a per-path false gives
        // false. The four methods below follow the same scheme.
        if (getRepository().getString(SettingKey.GIT_EXTERNALS.withSection(getPath())) != null) {
            return getRepository().getBoolean(SettingKey.GIT_EXTERNALS.withSection(getPath()), false);
        } else {
            return getRepository().getBoolean(SettingKey.GIT_EXTERNALS, false);
        }
    }

    public boolean isVerifyTags() {
        // Same scheme, defaulting to true when neither key is set.
        if (getRepository().getString(SettingKey.GIT_EOLS.withSection(getPath())) != null) {
            return getRepository().getBoolean(SettingKey.GIT_EOLS.withSection(getPath()), true);
        } else {
            return getRepository().getBoolean(SettingKey.GIT_EOLS, true);
        }
    }

    public boolean isVerifyUrls() {
        if (getRepository().getString(SettingKey.GIT_IGNORES.withSection(getPath())) != null) {
            return getRepository().getBoolean(SettingKey.GIT_IGNORES.withSection(getPath()), true);
        } else {
            return getRepository().getBoolean(SettingKey.GIT_IGNORES, true);
        }
    }

    public boolean isIgnoreShelves() {
        if (getRepository().getString(SettingKey.GIT_TAGS.withSection(getPath())) != null) {
            return getRepository().getBoolean(SettingKey.GIT_TAGS.withSection(getPath()), false);
        } else {
            return getRepository().getBoolean(SettingKey.GIT_TAGS, false);
        }
    }

    public boolean isSyncHistory() {
        if (getRepository().getString(SettingKey.GIT_RENAMES.withSection(getPath())) != null) {
            return getRepository().getBoolean(SettingKey.GIT_RENAMES.withSection(getPath()), true);
        } else {
            return getRepository().getBoolean(SettingKey.GIT_RENAMES, true);
        }
    }

    public void setStrictPaths(boolean strictPaths) {
        // Writes only the per-path key, so a global value stays in effect for remotes without
        // their own.
        getRepository().setBoolean(SettingKey.GIT_EXTERNALS.withSection(getPath()), strictPaths);
    }

    public void setVerifyTags(boolean verifyTags) {
        getRepository().setBoolean(SettingKey.GIT_EOLS.withSection(getPath()), verifyTags);
    }

    public void setVerifyUrls(boolean verifyUrls) {
        getRepository().setBoolean(SettingKey.GIT_IGNORES.withSection(getPath()), verifyUrls);
    }

    public void setIgnoreShelves(boolean value) {
        getRepository().setBoolean(SettingKey.GIT_TAGS.withSection(getPath()), value);
    }

    public void setSkipEmptyCommits(boolean value) {
        // Reads and writes the global key only, shared by every remote.
        getRepository().setBoolean(SettingKey.GIT_USE_GLUE_FETCH, value);
    }

    public boolean isSkipEmptyCommits() {
        return getRepository().getBoolean(SettingKey.GIT_USE_GLUE_FETCH, false);
    }

    public boolean isKeepGitCommitTime() {
        return getRepository().getBoolean(resolveOption(KEEP_GIT_COMMIT_TIME_KEY), false);
    }

    public void setKeepGitCommitTime(boolean keepGitCommitTime) {
        getRepository().setBoolean(resolveOption(KEEP_GIT_COMMIT_TIME_KEY), keepGitCommitTime);
    }

    public void setMinimalRevision(long minimalRevision) {
        // Values of 0 or less remove the option instead of being stored.
        if (minimalRevision <= 0) {
            getRepository().removeOption(resolveOption(MINIMAL_REVISION_KEY));
        } else {
            getRepository().setLong(resolveOption(MINIMAL_REVISION_KEY), minimalRevision);
        }
    }

    public List getAuthList() {
        return getRepository().getStringList(resolveOption(AUTH_KEY));
    }

    public void setAuthList(List value) {
        // A null or empty list removes the option, so getAuthList then returns an empty list.
        if (value == null || value.isEmpty()) {
            getRepository().removeOption(resolveOption(AUTH_KEY));
        } else {
            getRepository().setStringList(resolveOption(AUTH_KEY), value);
        }
    }

    /**
     * Each default is written as a single string, replacing any list stored through the spec
     * setters.
     */
    public void resetDefaults() {
        setTrunk(DEFAULT_TRUNK_SPEC);
        setBranches(DEFAULT_BRANCHES_SPEC);
        setTags(DEFAULT_TAGS_SPEC);
        setShelves(DEFAULT_SHELVES_SPEC);
    }

    public void setFetchInterval(long seconds) {
        // Only exactly -1 removes the option; 0 and other negative values are stored as given.
        if (seconds == -1) {
            getRepository().removeOption(resolveOption(FETCH_INTERVAL_KEY));
        } else {
            getRepository().setLong(resolveOption(FETCH_INTERVAL_KEY), seconds);
        }
    }

    public void setConnectTimeout(long seconds) {
        if (seconds == -1) {
            getRepository().removeOption(resolveOption(CONNECT_TIMEOUT_KEY));
        } else {
            getRepository().setLong(resolveOption(CONNECT_TIMEOUT_KEY), seconds);
        }
    }

    public void setReadTimeout(long seconds) {
        if (seconds == -1) {
            getRepository().removeOption(resolveOption(READ_TIMEOUT_KEY));
        } else {
            getRepository().setLong(resolveOption(READ_TIMEOUT_KEY), seconds);
        }
    }
}
