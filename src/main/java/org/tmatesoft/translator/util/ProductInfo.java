/*
 * Describes a product build as a set of string properties, usually the jar manifest's main
 * attributes, and answers name, version, build and host questions with built-in defaults for any
 * missing key. Instances come from the manifest through getInstance, from a version file in an
 * admin directory, from a protocol packet, or from explicit version and build strings. Versions
 * compare by their numeric core, with EAP and RC markers stripped, then by build number.
 * findLatest keeps a cached copy of the newest published version beside the installed version file
 * and refreshes it over HTTP at most about once a day.
 */
package org.tmatesoft.translator.util;

import app.soldevel.Check;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.sync.RepositoryFormat;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.logging.ErrorLog;

public class ProductInfo {

    public static final String PRODUCT_SHORT_NAME = "subgit";

    private static final String DEFAULT_READABLE_NAME = "SubGit";
    private static final String DEFAULT_NAME = "subgit";
    /**
     * The default build number also marks a development build, which findLatest never lets
     * download.
     */
    private static final String DEFAULT_BUILD_NUMBER = "9999999";
    private static final String DEFAULT_VERSION = "2.0.0-EAP";
    private static final String DEFAULT_BUILD_TIME = "2013-06-01T00:00:00";
    private static final String DEFAULT_HOST = "product.example";
    private static final String DEFAULT_ISSUES_URL = "http://tracker.product.example/";
    private static final String DEFAULT_CODE_NAME = "'Patrick' EAP";
    private static final String DEFAULT_KEY_NAME = "subgit.key";
    private static final String DEFAULT_REPOSITORY_FORMAT = "1";

    public static final String KEY_SCRIPT_NAME = "Program-Script-Name";
    public static final String KEY_NAME = "Program-Name";
    public static final String KEY_READABLE_NAME = "Program-Readable-Name";
    public static final String KEY_HOST = "Program-Host";
    public static final String KEY_VERSION = "Build-Version";
    public static final String KEY_BUILD_NUMBER = "Build-Number";
    public static final String KEY_BUILD_TIME = "Build-Time";
    public static final String KEY_ISSUES_URL = "Issues-Tracker-URL";
    public static final String KEY_CODE_NAME = "Program-CodeName";
    public static final String KEY_REGISTRATION_KEY_NAME = "Registration-Key-Name";
    public static final String KEY_REPOSITORY_FORMAT = "Repository-Format";
    /**
     * Creation through fromProperties succeeds only when both version and build number are
     * present; file reads do not check this.
     */
    private static final Collection REQUIRED_KEYS = Arrays.asList(KEY_VERSION, KEY_BUILD_NUMBER);

    private static final String CONFIG_DIRECTORY_NAME = "config";
    private static final String VERSION_FILE_NAME = ".version";
    private static final String AVAILABLE_VERSION_FILE_NAME = ".available_version";
    private static final String AVAILABLE_VERSION_URL_FORMAT = "http://%s/.100/.available_version";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before widening to long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * One shared formatter in a fixed US locale, so build times parse the same regardless of the
     * default locale.
     */
    private static final DateFormat BUILD_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);


    /**
     * Returns null rather than throwing when version or build number is missing; other keys fall
     * back to defaults when read.
     */
    public static ProductInfo fromProperties(Properties props) {
        if (!hasRequiredKeys(props)) {
            return null;
        }
        return new ProductInfo(props);
    }

    /**
     * Both required keys are set here, so fromProperties returns non-null; every other getter
     * answers with its default because no manifest values are merged in, unlike fromPacket.
     */
    public static ProductInfo fromVersions(String version, String build) {
        Properties props = new Properties();
        props.setProperty(KEY_VERSION, version);
        props.setProperty(KEY_BUILD_NUMBER, build);
        return (ProductInfo) Check.requireNonNull(fromProperties(props));
    }

    /**
     * Lazily built singleton for the running build, guarded by the class lock in getInstance.
     */
    private static ProductInfo current;

    private Properties properties;

    private ProductInfo(Properties props) {
        this.properties = props;
    }

    public String getReadableName() {
        return getProperty(KEY_READABLE_NAME, DEFAULT_READABLE_NAME);
    }

    public String getName() {
        return getProperty(KEY_NAME, DEFAULT_NAME);
    }

    public String getHost() {
        return getProperty(KEY_HOST, DEFAULT_HOST);
    }

    public String getScriptName() {
        return getProperty(KEY_SCRIPT_NAME, DEFAULT_NAME);
    }

    public String getVersion() {
        return getProperty(KEY_VERSION, DEFAULT_VERSION);
    }

    public String getBuildNumber() {
        return getProperty(KEY_BUILD_NUMBER, DEFAULT_BUILD_NUMBER);
    }

    /**
     * Returns null when the value does not match the yyyy-MM-dd'T'HH:mm:ss pattern.
     */
    public Date getBuildTime() {
        String property = getProperty(KEY_BUILD_TIME, DEFAULT_BUILD_TIME);
        try {
            return BUILD_TIME_FORMAT.parse(property);
        } catch (Throwable e) {
            return null;
        }
    }

    public String getIssuesTrackerUrl() {
        return getProperty(KEY_ISSUES_URL, DEFAULT_ISSUES_URL);
    }

    public String getCodeName() {
        return getProperty(KEY_CODE_NAME, DEFAULT_CODE_NAME);
    }

    public String getRegistrationKeyName() {
        return getProperty(KEY_REGISTRATION_KEY_NAME, DEFAULT_KEY_NAME);
    }

    /**
     * Name of the configuration directory under the system and user base directories.
     */
    public String getConfigDirectoryName() {
        return CONFIG_DIRECTORY_NAME;
    }

    public String getRepositoryFormat() {
        return getProperty(KEY_REPOSITORY_FORMAT, DEFAULT_REPOSITORY_FORMAT);
    }

    public String getFullDescription() {
        return String.format("%s version %s (%s) build #%s", getReadableName(), getVersion(), getCodeName(), getBuildNumber());
    }

    /**
     * A release build is never older than an EAP build: with this at 2.0.0 and another at
     * 2.1.0-EAP, the core check alone would say older, but the result is false. Otherwise it
     * defers to compareWith.
     */
    public boolean isOlderThan(ProductInfo another) {
        if (another == null) {
            return false;
        }
        if (!isEap() && another.isEap()) {
            return false;
        }
        return compareWith(another) < 0;
    }

    public boolean isEap() {
        return getVersion().endsWith("-EAP");
    }

    /**
     * indexOf > 0 requires at least one character before -RC, so 1.2.3-RC2 counts but a version
     * starting with -RC does not.
     */
    public boolean isReleaseCandidate() {
        return getVersion().indexOf("-RC") > 0;
    }

    public Packet toPacket() throws TranslatorException {
        return Packet.build("version", null, new String[]{getVersion(), getBuildNumber()});
    }

    /**
     * Overwrites the .version file in the admin directory; loadFrom reads the same file back.
     */
    public void saveTo(File adminDir) throws TranslatorException {
        storeTo(versionFile(adminDir), "currently installed version");
    }

    /**
     * Uses the cached file when it is at most one day old, or at any age when downloading is off.
     * A missing or unreadable cache falls through to a download, whose If-Modified-Since is the
     * cache's modification time (0 when the file is absent). A fresh download replaces the cache
     * by delete then rename; if that fails, the old file is read. Returns null when nothing usable
     * is found.
     */
    public ProductInfo findLatest(File adminDir, boolean allowDownload) {
        allowDownload &= !isDevelopmentBuild();

        File availableVersionFile = availableVersionFile(adminDir);
        if (availableVersionFile.isFile()) {
            long cachedVersionTime = availableVersionFile.lastModified();
            if (System.currentTimeMillis() - cachedVersionTime <= ONE_DAY_MILLIS || !allowDownload) {
                ProductInfo cachedVersion = readFrom(availableVersionFile);
                if (cachedVersion != null) {
                    return cachedVersion;
                }
            }
        }
        if (allowDownload) {
            File latestVersionFile = downloadAvailable(adminDir, availableVersionFile.lastModified());
            if (latestVersionFile != null) {
                try {
                    SVNFileUtil.deleteFile(availableVersionFile);
                    SVNFileUtil.rename(latestVersionFile, availableVersionFile);
                } catch (SVNException e) {
                    ErrorLog.getInstance().logException(e);
                }
                return readFrom(availableVersionFile);
            }
        }
        return null;
    }

    private boolean isDevelopmentBuild() {
        return DEFAULT_BUILD_NUMBER.equals(getBuildNumber());
    }

    /**
     * Both timeouts are 100 ms, so a slow network makes the check give up quickly. A 304 reply
     * re-reads the existing cache; either way the result is rewritten to a new temp file in the
     * admin directory, so replacing the cache with it also resets its age for the next day's
     * check. Any failure is logged and yields null.
     */
    private File downloadAvailable(File adminDir, long ifModifiedSinceTime) {
        BufferedInputStream stream = null;
        try {
            String url = getAvailableVersionUrl();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(100);
            conn.setAllowUserInteraction(false);
            conn.setReadTimeout(100);
            conn.setUseCaches(false);
            conn.setIfModifiedSince(ifModifiedSinceTime);
            conn.connect();
            ProductInfo productInfo;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                productInfo = readFrom(availableVersionFile(adminDir));
            } else {
                stream = new BufferedInputStream(conn.getInputStream());
                Properties props = new Properties();
                props.load(stream);
                // Network content must carry both version and build number, otherwise it is
                // discarded.
                productInfo = ProductInfo.fromProperties(props);
            }
            if (productInfo == null) {
                return null;
            }
            File available = File.createTempFile(".subgit.", VERSION_FILE_NAME, adminDir);
            productInfo.storeTo(available, "latest available version");
            return available;
        } catch (MalformedURLException e) {
            ErrorLog.getInstance().logException(e);
            return null;
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
            return null;
        } catch (Throwable e) {
            ErrorLog.getInstance().logException(e);
            return null;
        } finally {
            SVNFileUtil.closeFile(stream);
        }
    }

    public static ProductInfo loadFrom(File adminDir) {
        return readFrom(versionFile(adminDir));
    }

    /**
     * Returns null for a missing, unreadable or failing file, logging I/O errors; unlike
     * fromProperties it accepts files without the required keys, whose getters then return
     * defaults.
     */
    private static ProductInfo readFrom(File from) {
        if (!from.isFile() || !from.canRead()) {
            return null;
        }
        InputStream is = null;
        try {
            is = SVNFileUtil.openFileForReading(from);
            if (is == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(is);
            return new ProductInfo(properties);
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
        } catch (SVNException e) {
            ErrorLog.getInstance().logException(e);
        } finally {
            SVNFileUtil.closeFile(is);
        }
        return null;
    }

    private void storeTo(File to, String comment) throws TranslatorException {
        OutputStream os = null;
        try {
            os = SVNFileUtil.openFileForWriting(to);
            // Properties.store prefixes the comment with #, and the leading space yields '#
            // comment'.
            properties.store(os, " " + comment);
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        } finally {
            SVNFileUtil.closeFile(os);
        }
    }

    /**
     * Accepts only packets of type version, reading version and build at the positions toPacket
     * writes them, and rejects a packet missing either. The result also carries the running
     * build's manifest attributes for all other keys.
     */
    public static ProductInfo fromPacket(Packet packet) throws TranslatorException {
        if (packet == null || !"version".equals(packet.getType())) {
            throw TranslatorException.createFormatted("Cannot parse version packet '%s'.", packet);
        }

        String version = packet.getValue(1, 0);
        if (version == null) {
            throw TranslatorException.createFormatted("Unexpected version information in '%s'.", packet);
        }

        String build = packet.getValue(1, 1);
        if (build == null) {
            throw TranslatorException.createFormatted("Unexpected version information in '%s'.", packet);
        }

        return fromVersionsWithDefaults(version, build);
    }

    private static ProductInfo fromVersionsWithDefaults(String version, String build) {
        Properties defaults = createDefaultProperties();
        defaults.setProperty(KEY_VERSION, version);
        defaults.setProperty(KEY_BUILD_NUMBER, build);
        return new ProductInfo(defaults);
    }

    /**
     * Defaults are applied per call, so an instance never stores them and storeTo writes only the
     * keys actually present.
     */
    private String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static ProductInfo getInstance() {
        synchronized (ProductInfo.class) {
            if (current == null) {
                current = new ProductInfo(createDefaultProperties());
            }
            return current;
        }
    }

    /**
     * A manifest read failure is logged and yields empty properties, so every getter returns its
     * built-in default.
     */
    private static Properties createDefaultProperties() {
        Properties p = new Properties();
        try {
            loadManifest(p);
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
        }
        return p;
    }

    private static void loadManifest(Properties p) throws IOException {
        Manifest manifest = FileUtils.readManifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        if (mainAttributes != null) {
            for (Object key : mainAttributes.keySet()) {
                // Attribute names become plain strings so getProperty lookups by the KEY_
                // constants match them.
                p.put(key.toString(), mainAttributes.get(key));
            }
        }
    }

    /**
     * Strips the last -EAP or -RC marker and whatever follows it: 2.0.0-EAP becomes 2.0.0, and
     * 1.2.3-RC1 becomes 1.2.3.
     */
    private String getVersionCore() {
        if (isEap()) {
            return getVersion().substring(0, getVersion().lastIndexOf("-EAP"));
        }
        if (isReleaseCandidate()) {
            return getVersion().substring(0, getVersion().lastIndexOf("-RC"));
        }
        return getVersion();
    }

    /**
     * Positive means this is newer. A missing or unparseable core ranks lowest, and two
     * unparseable cores tie. With equal cores, builds compare numerically, so 120 against 98 gives
     * 22; if this build is not numeric, the build strings compare lexically instead.
     */
    public int compareWith(ProductInfo that) {
        if (that == null) {
            return 1;
        }

        Version thisVersion = Version.parse(this.getVersionCore());
        Version thatVersion = Version.parse(that.getVersionCore());

        if (thisVersion == null) {
            return thatVersion == null ? 0 : -1;
        }
        if (thatVersion == null) {
            return 1;
        }

        int versionComparison = thisVersion.compareWith(thatVersion);
        if (versionComparison != 0) {
            return versionComparison;
        }

        if (this.getNumericBuild() < 0) {
            return this.getBuildNumber() != null ? this.getBuildNumber().compareTo(that.getBuildNumber()) : -1;
        }

        return this.getNumericBuild() - that.getNumericBuild();
    }

    /**
     * Returns -1 for non-numeric builds, which compareWith uses to switch to string comparison.
     */
    private int getNumericBuild() {
        try {
            return Integer.parseInt(getBuildNumber());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Fails with IllegalStateException, not a checked exception, when the format property is not
     * an integer.
     */
    public RepositoryFormat getRepositoryFormatObject() {
        String repositoryFormat = getRepositoryFormat();
        try {
            int format = Integer.parseInt(repositoryFormat);
            return new RepositoryFormat(format);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Malformed repository format value: '" + repositoryFormat + "'", e);
        }
    }

    /**
     * Substitutes the host property into the available-version URL template.
     */
    private String getAvailableVersionUrl() {
        return String.format(AVAILABLE_VERSION_URL_FORMAT, getHost());
    }

    private static boolean hasRequiredKeys(Properties properties) {
        for (String key : (Collection<String>) REQUIRED_KEYS) {
            if (!properties.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    private static File versionFile(File adminDir) {
        return new File(adminDir, VERSION_FILE_NAME);
    }

    private static File availableVersionFile(File adminDir) {
        return new File(adminDir, AVAILABLE_VERSION_FILE_NAME);
    }

    public String toString() {
        return getFullDescription();
    }

}
