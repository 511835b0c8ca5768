/*
 * Wraps a JGit StoredConfig with typed reads and writes keyed by SettingKey, and turns storage
 * failures into TranslatorException. One of three static factories picks the backing store: a
 * plain file, an encrypted file or a user config. Callers then load(), read or change values in
 * memory, and save() to write them back. Relative paths read from options are resolved against
 * baseDir, and paths written under baseDir are stored relative to it with forward slashes.
 * probeWritable checks write access by saving a throwaway option through a second instance of the
 * same backing type.
 */
package org.tmatesoft.translator.config;

import app.repo.ops.SvnUrl;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.util.SVNUUIDGenerator;
import org.tmatesoft.translator.license.RsaKeyParams;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.ConfigFormatter;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.InvalidValueException;
import org.tmatesoft.translator.util.SimpleTranslationException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigFile {

    private static final boolean debugEnabled = false;

    /**
     * Option written and then removed by probeWritable; its group is also passed to removeSection
     * so the probe leaves no empty section behind.
     */
    private static final SettingKey probeKey = SettingKey.ofNames("test", null, "readWrite");

    /**
     * Local-time pattern with milliseconds and no zone field, so getDate and setDate read and
     * write values in the JVM default time zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Matches a whole line made of "# " followed by one run of ASCII letters or digits, and
     * captures that run in group 1.
     */
    static final Pattern headerPattern = Pattern.compile("^# ([0-9a-zA-Z]+)$");

    /**
     * path to the underlying file
     */
    private final File configFile;

    /**
     * path used to resolve relative paths
     */
    private final File baseDir;

    /**
     * JGit config object
     */
    private final StoredConfig config;

    public static ConfigFile openFileConfig(File configFile, File baseDir) {
        // FS.DETECTED lets JGit pick file-system behaviour for the running platform.
        final FileBasedConfig fileConfig = new FileBasedConfig(configFile, FS.DETECTED);
        return new ConfigFile(configFile, baseDir, fileConfig);
    }

    public static ConfigFile openSecureConfig(File configFile, File baseDir) {
        // Encrypted variant using the KEY_V21 key parameters; probeWritable detects it by type so
        // it can reopen the file the same way.
        final EncryptedFileConfig encryptedConfig = new EncryptedFileConfig(configFile, FS.DETECTED, RsaKeyParams.KEY_V21);
        return new ConfigFile(configFile, baseDir, encryptedConfig);
    }

    public static ConfigFile openUserConfig(File configFile, File baseDir) {
        final UserConfig userConfig = new UserConfig(configFile, FS.DETECTED);
        return new ConfigFile(configFile, baseDir, userConfig);
    }

    /**
     * Private, so instances are made only by the three factories; probeWritable relies on that
     * when it reopens the same backing type.
     */
    private ConfigFile(File configFile, File baseDir, StoredConfig config) {
        this.configFile = configFile;
        this.baseDir = baseDir;
        this.config = config;
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * Reads the file into the in-memory config, and must run before reads reflect what is on disk.
     * I/O errors and invalid syntax are wrapped directly. SettingsException goes to
     * handleEncryptionError and ConfigException to handleParseError, and both of these always
     * throw.
     */
    public void load() throws TranslatorException {
        try {
            config.load();
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        } catch (SettingsException settingsException) {
            handleEncryptionError(settingsException);
        } catch (ConfigException configException) {
            handleParseError(configException);
        } catch (ConfigInvalidException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * A missing padding scheme or algorithm means the JVM lacks the cipher, so it is logged and
     * replaced by a message suggesting another JVM. Any other cause reaches the last line and is
     * rethrown wrapped, including a GeneralSecurityException after it is logged with the file
     * name. This method never returns normally.
     */
    private void handleEncryptionError(SettingsException settingsException) throws TranslatorException {
        final Throwable cause = settingsException.getCause();
        if (cause instanceof NoSuchPaddingException || cause instanceof NoSuchAlgorithmException) {
            ErrorLog.getInstance().logException(cause);
            throw TranslatorException.createFormatted("Encryption failed: try to use another Java Virtual Machine");
        } else if (cause instanceof GeneralSecurityException) {
            ErrorLog.getInstance().logThrowable(cause, "Failed to decrypt config file '%s'; skipping encrypted data", getConfigFile());
        }
        throw TranslatorException.createFromCause(cause);
    }

    /**
     * Logs the full exception first. A ConfigException without a cause becomes a
     * SimpleTranslationException carrying only its message; otherwise the cause is wrapped.
     */
    private void handleParseError(ConfigException configException) throws TranslatorException {
        ErrorLog.getInstance().logException(configException);
        final Throwable cause = configException.getCause();
        if (cause == null) {
            throw new SimpleTranslationException(configException.getMessage());
        } else {
            throw TranslatorException.createFromCause(cause);
        }
    }

    /**
     * Writes the in-memory config back to the file; a SettingsException is reported as an
     * encryption failure together with its cause.
     */
    public void save() throws TranslatorException {
        try {
            config.save();
        } catch (SettingsException settingsException) {
            throw TranslatorException.wrap(settingsException.getCause(), "Failed to encrypt file");
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Always throws, so readString never returns after calling it; the message names both the key
     * and the file.
     */
    private void requireOption(SettingKey key) throws TranslatorException {
        throw ConfigurationException.createFormatted("Option '%s' is missing in '%s'.", key, getConfigFile());
    }

    /**
     * Renders the current in-memory state to text with GitConfigWriter and ConfigFormatter, then
     * parses that text back into the same config. The disk is not touched, and unsaved changes
     * survive because they are part of the rendered text.
     */
    public void reload() throws TranslatorException {
        String text = new GitConfigWriter(config, ConfigFormatter.getInstance()).render();
        try {
            config.fromText(text);
        } catch (ConfigInvalidException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    public String getString(SettingKey key) {
        return getStringOrDefault(key, null);
    }

    public String getStringChecked(SettingKey key, boolean required) throws TranslatorException {
        return readString(key, null, required);
    }

    /**
     * Never throws. readString is called with required false, so a missing option yields
     * defaultValue or null; any TranslatorException that does arise is logged and null is
     * returned.
     */
    public String getStringOrDefault(SettingKey key, String defaultValue) {
        String result = null;
        try {
            result = readString(key, defaultValue, false);
        } catch (TranslatorException exception) {
            ErrorLog.getInstance().logException(exception);
        }
        return result;
    }

    /**
     * defaultValue applies only when the option is absent, so a present but empty value is
     * returned as is. A default also beats required. With the key absent, default "x" and required
     * true, the result is "x". With default null and required true, requireOption throws. With
     * both off, null comes back.
     */
    public String readString(SettingKey key, String defaultValue, boolean required) throws TranslatorException {
        String value = config.getString(key.getGroup().getName(), key.getSection(), key.getKey());
        if (value == null) {
            if (defaultValue != null) {
                return defaultValue;
            } else if (required) {
                requireOption(key);
            }
        }
        return value;
    }

    /**
     * Reads every value of a multi-valued option, trims each one and drops nulls. The result is
     * unmodifiable, so callers that need to change it must copy it, as appendString does.
     */
    public List getStringList(SettingKey key) {
        final String[] rawList = config.getStringList(key.getGroup().getName(), key.getSection(), key.getKey());
        if (rawList == null || rawList.length == 0) {
            return Collections.emptyList();
        }
        final List list = new ArrayList(rawList.length);
        for (String listItem : rawList) {
            if (listItem != null) {
                list.add(listItem.trim());
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Lenient form of getFileChecked: with required false no missing-option error arises, and any
     * TranslatorException is logged and turned into null.
     */
    public File getFile(SettingKey key) {
        try {
            return getFileChecked(key, false);
        } catch (TranslatorException exception) {
            ErrorLog.getInstance().logException(exception);
            return null;
        }
    }

    public File getFileChecked(SettingKey key, boolean required) throws TranslatorException {
        return resolveFile(key, null, required);
    }

    /**
     * Absolute values are returned unchanged and relative ones are joined to baseDir. With baseDir
     * /srv/repo, "logs" resolves to /srv/repo/logs while "/var/log" stays /var/log. A null value
     * (absent, no default, not required) gives null.
     */
    public File resolveFile(SettingKey key, String defaultValue, boolean required) throws TranslatorException {
        final String value = readString(key, defaultValue, required);
        if (value == null) {
            return null;
        }
        final File path = new File(value);
        if (path.isAbsolute()) {
            return path;
        }
        return new File(getBaseDir(), value);
    }

    /**
     * An absent optional value gives null; a value SvnUrl cannot parse as an encoded URL is
     * rethrown as InvalidValueException.
     */
    public SvnUrl getUrl(SettingKey key, boolean required) throws TranslatorException {
        String value = getStringChecked(key, required);
        if (value == null) {
            return null;
        }
        try {
            return SvnUrl.parseEncoded(value);
        } catch (app.errors.ConfigException coreException) {
            throw InvalidValueException.wrap(coreException);
        }
    }

    /**
     * Delegates to JGit's parsing; the default is returned only when the option is absent.
     */
    public int getInt(SettingKey key, int defaultValue) {
        return config.getInt(key.getGroup().getName(), key.getSection(), key.getKey(), defaultValue);
    }

    public boolean getBoolean(SettingKey key, boolean defaultValue) {
        return config.getBoolean(key.getGroup().getName(), key.getSection(), key.getKey(), defaultValue);
    }

    public long getLong(SettingKey key, long defaultValue) {
        return config.getLong(key.getGroup().getName(), key.getSection(), key.getKey(), defaultValue);
    }

    public void removeOption(SettingKey key) {
        config.unset(key.getGroup().getName(), key.getSection(), key.getKey());
    }

    /**
     * A null subsection removes the top-level section of that name, which is how probeWritable
     * uses it.
     */
    public void removeSection(SectionKey key, String subsection) {
        config.unsetSection(key.getName(), subsection);
    }

    public void setInt(SettingKey key, int value) {
        config.setInt(key.getGroup().getName(), key.getSection(), key.getKey(), value);
    }

    public void setBoolean(SettingKey key, boolean value) {
        config.setBoolean(key.getGroup().getName(), key.getSection(), key.getKey(), value);
    }

    public void setString(SettingKey key, String value) {
        config.setString(key.getGroup().getName(), key.getSection(), key.getKey(), value);
    }

    public void setStringList(SettingKey key, List values) {
        config.setStringList(key.getGroup().getName(), key.getSection(), key.getKey(), values);
    }

    public void setLong(SettingKey key, long value) {
        config.setLong(key.getGroup().getName(), key.getSection(), key.getKey(), value);
    }

    /**
     * Copies the current values into a new ArrayList because getStringList returns an unmodifiable
     * list. The whole list is then written back with the new value last; duplicates are not
     * filtered.
     */
    public void appendString(SettingKey key, String value) {
        final List values = getStringList(key);
        final List newValues = new ArrayList(values);
        newValues.add(value);
        setStringList(key, newValues);
    }

    public void setFile(SettingKey key, File value) {
        // Always the absolute path with '/' separators, so a Windows path such as C:\a\b is stored
        // as C:/a/b.
        final String path = value.getAbsolutePath().replace(File.separatorChar, '/');
        setString(key, path);
    }

    /**
     * Paths inside baseDir are stored relative to it, and all others are stored absolute via
     * setFile. With baseDir /srv/repo, /srv/repo/logs/x is stored as "logs/x" and /tmp/x as
     * "/tmp/x"; resolveFile turns both back into the same absolute files.
     */
    public void setPathRelativeToBase(SettingKey key, File value) {
        String relPath = relativePath(value);
        if (relPath == null) {
            setFile(key, value);
        } else {
            relPath = relPath.replace(File.separatorChar, '/');
            setString(key, relPath);
        }
    }

    public void setUrl(SettingKey key, SvnUrl value) {
        setString(key, value.toString());
    }

    /**
     * JGit's set is returned as is; only a null result is replaced by an empty set.
     */
    public Set getSections() {
        final Set sections = config.getSections();
        if (sections == null) {
            return Collections.emptySet();
        }
        return sections;
    }

    public List getSubsections(SectionKey section) {
        final Set subsections = config.getSubsections(section.getName());
        if (subsections == null) {
            return Collections.emptyList();
        }
        return new ArrayList(subsections);
    }

    /**
     * Turns each option name of the section or subsection into a SettingKey, keeping JGit's order
     * through the LinkedHashSet; an absent or empty section yields an empty set.
     */
    public Set getOptionKeys(SectionKey section, String subsection) {
        final Set options = config.getNames(section.getName(), subsection);
        if (options == null || options.isEmpty()) {
            return Collections.emptySet();
        }
        final Set result = new LinkedHashSet();
        for (String option : (Set<String>) options) {
            result.add(SettingKey.ofNames(section.getName(), subsection, option));
        }
        return result;
    }

    /**
     * Splits one option value with CommandLine.tokenize and drops null or empty tokens. Absent
     * values and values with no tokens give an empty list; otherwise the list is unmodifiable.
     */
    public List getListValues(SettingKey key) {
        final String value = getString(key);
        if (value == null) {
            return Collections.emptyList();
        }
        final List tokens = CommandLine.tokenize(value);
        if (tokens.isEmpty()) {
            return Collections.emptyList();
        }
        final List list = new ArrayList();
        for (String token : (List<String>) tokens) {
            if (token != null && !"".equals(token)) {
                list.add(token);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * An absent option gives null; a value that does not match dateFormat is wrapped into a
     * TranslatorException.
     */
    public Date getDate(SettingKey key) throws TranslatorException {
        final String value = readString(key, null, false);
        if (value == null) {
            return null;
        }
        try {
            return dateFormat.parse(value);
        } catch (ParseException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * removes the option when date is null
     */
    public void setDate(SettingKey key, Date date) {
        if (date == null) {
            removeOption(key);
        } else {
            setString(key, dateFormat.format(date));
        }
    }

    /**
     * Reopens the same file through a fresh instance of the same backing type, so this object's
     * in-memory values are neither saved nor changed. The probe loads first so that existing
     * content is kept, then saves a random value under probeKey. It then removes the option and
     * its section and saves again. Any TranslatorException along the way, from load or from either
     * save, reports the file as not writable.
     */
    public boolean probeWritable() {
        ConfigFile testFile;
        if (config instanceof EncryptedFileConfig) {
            testFile = openSecureConfig(getConfigFile(), getBaseDir());
        } else if (config instanceof UserConfig) {
            testFile = openUserConfig(getConfigFile(), getBaseDir());
        } else {
            testFile = openFileConfig(getConfigFile(), getBaseDir());
        }
        String testValue;
        try {
            // A UUID string is tried first; if generating it fails, a random long is used instead,
            // since the probe only needs a value to write.
            testValue = SVNUUIDGenerator.generateUUIDString();
        } catch (SVNException e) {
            testValue = String.valueOf(new Random().nextLong());
        }
        try {
            testFile.load();
            testFile.setString(probeKey, testValue);
            testFile.save();
            testFile.removeOption(probeKey);
            testFile.removeSection(probeKey.getGroup(), null);
            testFile.save();
        } catch (TranslatorException e) {
            return false;
        }
        return true;
    }

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Compares both paths in absolute, '/'-separated form. Returns null when path is not under
     * baseDir, which makes setPathRelativeToBase fall back to an absolute path.
     */
    private String relativePath(File path) {
        final String baseDir = (getBaseDir().getAbsolutePath()).replace(File.separatorChar, '/');
        final String fullPath = path.getAbsolutePath().replace(File.separatorChar, '/');
        if (!SVNPathUtil.isAncestor(baseDir, fullPath)) {
            return null;
        }
        return SVNPathUtil.getRelativePath(baseDir, fullPath);
    }
}
