/*
 * Abstract base that exposes a ConfigFile as named, typed settings, with each getter and setter
 * bound to one fixed SettingKey constant. Subclasses supply the list of remote names and build a
 * remote's ServerGroup; everything else delegates to the shared ConfigFile. The string, file and
 * URL setters remove the option when given null, so an unset value and an absent option read back
 * the same. Changes reach the disk only through saveConfig.
 */
package org.tmatesoft.translator.config;

import app.repo.ops.SvnUrl;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class ConfigSnapshot {

    protected static final boolean strictMode = true;

    private final ConfigFile config;

    /**
     * Chooses SVN when the config holds at least one SVN subsection, otherwise GIT, even when GIT
     * has none either.
     */
    public static SectionKey pickSection(ConfigFile config) {
        final List svnSections = config.getSubsections(SectionKey.SVN);
        return svnSections.size() > 0 ? SectionKey.SVN : SectionKey.GIT;
    }

    protected ConfigSnapshot(ConfigFile config) {
        this.config = config;
    }

    public ConfigFile getConfig() {
        return config;
    }

    public abstract List listRemoteNames();

    public abstract ServerGroup getRemote(String remoteName);

    public List getSubsectionNames() {
        return listSubsections(SectionKey.AUTH);
    }

    public AuthenticationSettings createRefSpec(String remoteName) {
        return new AuthenticationSettings(getConfig(), null, SectionKey.AUTH, remoteName);
    }

    /**
     * returns first remote from the list
     */
    public ServerGroup getFirstRemote() {
        // A null or empty name list gives null rather than an exception; otherwise only the first
        // name is looked up.
        final List remoteNames = listRemoteNames();
        if (remoteNames == null || remoteNames.isEmpty()) {
            return null;
        }
        return getRemote((String) remoteNames.get(0));
    }

    public boolean isEnabled() {
        return getBooleanOption(SettingKey.GENERAL_SHARED, false);
    }

    public File getBaseDir() {
        return getConfig().getBaseDir();
    }

    /**
     * Required: a missing GENERAL_LOGS option throws ConfigurationException, and relative values
     * resolve against the base dir.
     */
    public File getRootDir() throws TranslatorException {
        return getFilePath(SettingKey.GENERAL_LOGS, true);
    }

    public File getOutputDir() throws TranslatorException {
        return getFilePath(SettingKey.GENERAL_ERROR_REPORT, true);
    }

    public List getIgnoreList() {
        return getConfig().getStringList(SettingKey.GENERAL_TEST_HOOK);
    }

    /**
     * An absent option means AUTO. Otherwise the stored text is compared case-insensitively with
     * each SafetyMode value, so any capitalization of a value matches. Text that matches nothing
     * returns null, not AUTO.
     */
    public SafetyMode getMode() {
        final String name = getStringOption(SettingKey.GENERAL_FAIL_SAFE);
        if (name == null) {
            return SafetyMode.AUTO;
        }
        for (SafetyMode value : SafetyMode.values()) {
            if (value.getValue().toLowerCase().equals(name.toLowerCase())) {
                return value;
            }
        }
        return null;
    }

    /**
     * AUTO is already the read default, so null and AUTO both remove the option, and getMode then
     * returns AUTO.
     */
    public void setMode(SafetyMode mode) {
        if (mode == null || mode == SafetyMode.AUTO) {
            removeOption(SettingKey.GENERAL_FAIL_SAFE);
        } else {
            setStringOption(SettingKey.GENERAL_FAIL_SAFE, mode.getValue());
        }
    }

    public boolean hasLocalUrl() {
        // True whenever the option is present, even if its value has no tokens and getLocalUrls
        // would return an empty list.
        return getConfig().getString(SettingKey.DEBUG_JAVA_OPTIONS) != null;
    }

    public List getLocalUrls() {
        return getConfig().getListValues(SettingKey.DEBUG_JAVA_OPTIONS);
    }

    public ConversionDirection getEolStyle() {
        final String value = getStringOption(SettingKey.TRANSLATION_FAIL_ON_TRANSLATION);
        return ConversionDirection.fromName(value);
    }

    public boolean isAutoCommit() {
        // Defaults to true when the option is absent.
        return getBooleanOption(SettingKey.LICENSE_ASYNC_CHECK, true);
    }

    public void setAutoCommit(boolean value) {
        setBooleanOption(SettingKey.LICENSE_ASYNC_CHECK, value);
    }

    public void setEolStyle(ConversionDirection direction) {
        if (direction == null) {
            removeOption(SettingKey.TRANSLATION_FAIL_ON_TRANSLATION);
        } else {
            setStringOption(SettingKey.TRANSLATION_FAIL_ON_TRANSLATION, direction.getName());
        }
    }

    public void setLocalUrl(String url) {
        getConfig().setString(SettingKey.DEBUG_JAVA_OPTIONS, url);
    }

    public boolean isSkipUnchanged() {
        return getBooleanOption(SettingKey.DEBUG_DEBUG, false);
    }

    public void setSkipUnchanged(boolean value) {
        setBooleanOption(SettingKey.DEBUG_DEBUG, value);
    }

    public File getConfigFile() {
        return getConfig().getConfigFile();
    }

    public void loadConfig() throws TranslatorException {
        getConfig().load();
    }

    public void reloadConfig() throws TranslatorException {
        getConfig().reload();
    }

    public void saveConfig() throws TranslatorException {
        getConfig().save();
    }

    public File getWorkingDir() {
        // Lenient read: a missing option or a resolution problem gives null instead of an
        // exception.
        return getFileOption(SettingKey.GENERAL_AUTHORS_FILE);
    }

    public String getConfigName() {
        return getStringOption(SettingKey.GENERAL_DEFAULT_DOMAIN);
    }

    public void setEnabled(boolean value) {
        setBooleanOption(SettingKey.GENERAL_SHARED, value);
    }

    public void setRootDir(File value) {
        setFilePath(SettingKey.GENERAL_LOGS, value);
    }

    public void setOutputDir(File value) {
        setFilePath(SettingKey.GENERAL_ERROR_REPORT, value);
    }

    public void setPathPrefix(String value) {
        // Writes the same key as setPathPrefixFile, but stores the text as given rather than as a
        // base-relative path.
        setStringOption(SettingKey.GENERAL_AUTHORS_FILE, value);
    }

    public void setPathPrefixFile(File value) {
        setFilePath(SettingKey.GENERAL_AUTHORS_FILE, value);
    }

    public void setConfigName(String value) {
        setStringOption(SettingKey.GENERAL_DEFAULT_DOMAIN, value);
    }

    public void setTemplate(String value) {
        setStringOption(SettingKey.GENERAL_PATH_ENCODING, value);
    }


    protected void removeOption(SettingKey key) {
        getConfig().removeOption(key);
    }

    protected List listSubsections(SectionKey section) {
        return getConfig().getSubsections(section);
    }

    /**
     * Stores the path relative to the base dir when it lies under it, otherwise absolute; null
     * removes the option.
     */
    protected void setFilePath(SettingKey key, File value) {
        if (value == null) {
            getConfig().removeOption(key);
        } else {
            getConfig().setPathRelativeToBase(key, value);
        }
    }

    /**
     * Stores the absolute '/'-separated path through setFile, never a base-relative one; null
     * removes the option.
     */
    protected void setRelativePath(SettingKey key, File value) {
        if (value == null) {
            getConfig().removeOption(key);
        } else {
            getConfig().setFile(key, value);
        }
    }

    protected void setUrlOption(SettingKey key, SvnUrl value) {
        if (value == null) {
            getConfig().removeOption(key);
        } else {
            getConfig().setUrl(key, value);
        }
    }

    protected void setStringOption(SettingKey key, String value) {
        if (value == null) {
            getConfig().removeOption(key);
        } else {
            getConfig().setString(key, value);
        }
    }

    /**
     * Unlike the string setters, these always write a value; no argument removes the option.
     */
    protected void setLongOption(SettingKey key, long value) {
        getConfig().setLong(key, value);
    }

    protected void setBooleanOption(SettingKey key, boolean value) {
        getConfig().setBoolean(key, value);
    }

    protected boolean getBooleanOption(SettingKey key, boolean defaultValue) {
        return getConfig().getBoolean(key, defaultValue);
    }

    protected File getFileOption(SettingKey key) {
        return getConfig().getFile(key);
    }

    protected File getFilePath(SettingKey key, boolean required) throws TranslatorException {
        return getConfig().resolveFile(key, null, required);
    }

    protected SvnUrl getUrlOption(SettingKey key, boolean required) throws TranslatorException {
        return getConfig().getUrl(key, required);
    }

    protected String getStringOption(SettingKey key) {
        return getConfig().getString(key);
    }

    protected String getStringOrDefault(SettingKey key, String defaultValue) {
        return getConfig().getStringOrDefault(key, defaultValue);
    }

    protected List getStringListOption(SettingKey key) {
        return getConfig().getStringList(key);
    }

    protected long getLongOption(SettingKey key, long defaultValue) {
        return getConfig().getLong(key, defaultValue);
    }
}
