/*
 * Wraps a ConfigFile and offers typed reads and writes for a small set of daemon settings:
 * directories, retry and timeout limits, JVM option strings and one boolean flag. Every accessor
 * goes through getConfig. The string, file and path setters remove the option when given null
 * instead of storing a value. loadConfig is the entry point: it reads the servers-file setting
 * from the given config and, when that setting is present, switches to a second instance over that
 * file and loads it before returning it. Retry and timeout settings accept the words "no" and
 * "infinity" as well as numbers.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public class ClientConfig {
    
    protected static final String ipv4StackOption = "java.net.preferIPv4Stack=true";
    protected static final String canonCachesOption = "sun.io.useCanonCaches=false";
    
    public static final String interpretedJvmOptions = "-Xint -noverify -Djava.awt.headless=true";
    /**
     * The whole string that useClientJvmOptions writes as the JVM option value.
     */
    protected static final String clientJvmOptions = "-client -noverify -Djava.awt.headless=true";
    
    /**
     * Returned for "no" by getRetryLimit and getTimeoutMillis, and passed to getInt as the default
     * in getRetryLimit.
     */
    public static final int disabledValue = 0;
    /**
     * Passed to getInt as the default in getTimeoutMillis, so the fallback becomes 5 * 1000 = 5000
     * milliseconds.
     */
    public static final int defaultTimeoutSeconds = 5;
    
    /**
     * Both words are matched case-insensitively before any numeric parsing: "no" maps to
     * disabledValue and "infinity" maps to -1.
     */
    public static final String noValue = "no";
    public static final String infiniteValue = "infinity";
    
    
    private static final boolean enabled = true;
        
    /**
     * The servers file is read from the passed config, and this method does not load that config.
     * When no servers file is set, the wrapper around the passed config is returned. Otherwise the
     * result is a new instance over that file, with the file's parent as its base directory,
     * already loaded, and the first wrapper is dropped.
     */
    public static ClientConfig loadConfig(ConfigFile config) throws TranslatorException {
        ClientConfig clientConfig = new ClientConfig(config);

        File serversFile = clientConfig.getServersFile();
        if (serversFile == null) {
            return clientConfig;
        }
        
        ClientConfig serversConfig = new ClientConfig(serversFile);
        serversConfig.load();
        
        return serversConfig;
    }
    
    
    private final ConfigFile config;

    /**
     * The file's parent directory becomes the base for relative paths in that config.
     */
    public ClientConfig(File file) {
        this(ConfigFile.openFileConfig(file, file.getParentFile()));
    }

    public ClientConfig(ConfigFile config) {
        this.config = config;
    }

    private ConfigFile getConfig() {
        return this.config;
    }
    
    private void load() throws TranslatorException {
        getConfig().load();
    }
    
    public File getServersFile() {
        return getPath(SettingKey.DAEMON_CONFIG);
    }
    
    public File getConfigDir() {
        return getPath(SettingKey.DAEMON_PID_FILE);
    }
    
    public File getConfigDirOrCreate() throws TranslatorException {
        return resolvePath(SettingKey.DAEMON_PID_FILE, null, true);
    }
     
    public File getCacheDir() {
        return getPath(SettingKey.DAEMON_CLASSPATH);
    }
    
    public String getCacheDirPath() throws TranslatorException {
        return getConfig().getStringChecked(SettingKey.DAEMON_CLASSPATH, true);
    }
     
    /**
     * The value is resolved in this order: "no" in any case gives 0, "infinity" gives -1, and
     * anything else goes to getInt with 0 as the default. For example, "Infinity" returns -1 and
     * "3" returns 3.
     */
    public int getRetryLimit() {
        String value = getConfig().getString(SettingKey.DAEMON_IDLE_TIMEOUT);
        
        if (noValue.equalsIgnoreCase(value)) {
            return disabledValue;
        }
        
        if (infiniteValue.equalsIgnoreCase(value)) {
            return -1;
        }
        
        return getInt(SettingKey.DAEMON_IDLE_TIMEOUT, disabledValue);
    }
    
    /**
     * Words are handled as in getRetryLimit, but a number is read as seconds and converted to
     * milliseconds. "12" gives 12000, a negative number gives -1, and the default is 5 seconds.
     */
    public int getTimeoutMillis() {
        String value = getConfig().getString(SettingKey.DAEMON_LAUNCH_TIMEOUT);
        
        if (noValue.equalsIgnoreCase(value)) {
            return disabledValue;
        }
        
        if (infiniteValue.equalsIgnoreCase(value)) {
            return -1;
        }
        
        int seconds = getInt(SettingKey.DAEMON_LAUNCH_TIMEOUT, defaultTimeoutSeconds);
        
        if (seconds < 0) {
            return -1;
        }
        
        return seconds * 1000;        
    }

    /**
     * Tests only whether the option has a string value, while getJvmOptions reads the same key as
     * a list.
     */
    public boolean hasJvmOptions() {
        return getConfig().getString(SettingKey.DAEMON_JAVA_OPTIONS) != null;
    }

    public List getJvmOptions() {
        return getConfig().getListValues(SettingKey.DAEMON_JAVA_OPTIONS);
    }

    /**
     * Separators are changed to '/', so on Windows C:\tmp\cfg is stored as C:/tmp/cfg. Null
     * removes the option.
     */
    public void setConfigDirPath(String value) {
        if (value != null) {
            value = value.replace(File.separatorChar, '/');
        }
        
        setString(SettingKey.DAEMON_PID_FILE, value);
    }

    /**
     * Stores through ConfigFile.setFile, whereas setConfigDirOrDefault stores the path relative to
     * the config's base directory. Both remove the option on null.
     */
    public void setConfigDir(File value) {
        setFile(SettingKey.DAEMON_PID_FILE, value);
    }

    public void setConfigDirOrDefault(File value) {
        setPath(SettingKey.DAEMON_PID_FILE, value);
    }
    
    public void setCacheDir(File value) {
        setPath(SettingKey.DAEMON_CLASSPATH, value);
    }

    public void setCacheDirPath(String value) {
        if (value != null) {
            value = value.replace(File.separatorChar, '/');
        }
        
        setString(SettingKey.DAEMON_CLASSPATH, value);
    }

    public void setRetryLimit(int value) {
        setInt(SettingKey.DAEMON_IDLE_TIMEOUT, value);
    }
    
    public void setRetryInfinite() {
        setString(SettingKey.DAEMON_IDLE_TIMEOUT, infiniteValue);
    }
    
    /**
     * Reads the TRANSLATION_DAEMON_LAUNCH key, with false passed to getBoolean as the default.
     */
    public boolean isStorePasswords() {
        return getConfig().getBoolean(SettingKey.TRANSLATION_DAEMON_LAUNCH, false);
    }

    public void setStorePasswords(boolean value) {
        getConfig().setBoolean(SettingKey.TRANSLATION_DAEMON_LAUNCH, value);
    }
    
    public File getPath(SettingKey key) {
        return getConfig().getFile(key);
    }
    
    /**
     * Delegates to ConfigFile.resolveFile. getConfigDirOrCreate calls it with no default and with
     * strict set to true.
     */
    public File resolvePath(SettingKey key, String defaultValue, boolean strict) throws TranslatorException {
        return getConfig().resolveFile(key, defaultValue, strict);        
    }
     
    public void useClientJvmOptions() {
        setJvmOptions(clientJvmOptions);
    }
    
    public void setJvmOptions(String value) {
        getConfig().setString(SettingKey.DAEMON_JAVA_OPTIONS, value);
    }

    private int getInt(SettingKey key, int defaultValue) {
        return getConfig().getInt(key, defaultValue);
    }
    
    private void setInt(SettingKey key, int intValue) {
        getConfig().setInt(key, intValue);
    }

    /**
     * Shared by the string setters: null deletes the key, so the key is gone rather than holding
     * an empty value.
     */
    private void setString(SettingKey key, String value) {
        if (value == null) {
            getConfig().removeOption(key);
        } else {
            getConfig().setString(key, value);
        }
    }

    private void setFile(SettingKey key, File value) {
        if (value == null) {
            getConfig().removeOption(key);
        } else {
            getConfig().setFile(key, value);
        }
    }

    /**
     * Unlike setFile, this stores the path relative to the config's base directory through
     * setPathRelativeToBase.
     */
    private void setPath(SettingKey key, File value) {
        if (value == null) {
            getConfig().removeOption(key);
        } else {
            getConfig().setPathRelativeToBase(key, value);
        }
    }
}
