/*
 * Reads and writes a ConfigFile with installation-wide values and with per-section values. The
 * installation-wide values are ids parsed as Author, a uuid, a timestamp, a sequence and a
 * registration list. Each registered entry has one LICENSE subsection holding user, password,
 * flag, limits and dates, and each entry from getEntryNames has url and direction values.
 * Instances come only from forRepository or forFile, and load and save delegate to the ConfigFile.
 * register writes a whole LICENSE subsection from a LicenseRequest and makes its id the current
 * uuid, and copyFrom copies the top-level values and sections from another instance. Most setters
 * remove the option on null, and three int setters remove it on negative values.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.license.Location;
import org.tmatesoft.translator.license.Registration;
import org.tmatesoft.translator.license.SourceType;
import org.tmatesoft.translator.sync.Author;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryConfig2 {
        
    /**
     * Opens the config's info file with config.getConfigDir as its base directory, without reading
     * it.
     */
    public static RepositoryConfig2 forRepository(Environment fileUtils, Configuration config) {
        ConfigFile configFile = ConfigFile.openFileConfig(config.getInfoFile(), config.getConfigDir());
        return new RepositoryConfig2(fileUtils, configFile);
    }

    /**
     * The file's parent becomes the base directory, and the file is not read until load.
     */
    public static RepositoryConfig2 forFile(Environment fileUtils, File file) {
        ConfigFile configFile = ConfigFile.openFileConfig(file, file.getParentFile());
        return new RepositoryConfig2(fileUtils, configFile);
    }    
    
    
    private final Environment fileUtils;
    private final ConfigFile configFile;
    
    private RepositoryConfig2(Environment fileUtils, ConfigFile configFile) {
        this.fileUtils = fileUtils;
        this.configFile = configFile;
    }
    
    private ConfigFile getConfigFile() {
        return this.configFile;
    }
    
    public void load() throws TranslatorException {
        getConfigFile().load();
    }
    
    /**
     * After saving, the file is made readable by all users, as RepositoryLicense.commit does.
     */
    public void save() throws TranslatorException {
        getConfigFile().save();
        fileUtils.deleteFiles(new File[]{getConfigFile().getConfigFile()});
    }

    /**
     * Returns false when the file does not exist, when no id is stored, or when parsing the stored
     * id throws TranslatorException. Returns true only when an Author is parsed.
     */
    public boolean isValid() {
        if (!getConfigFile().getConfigFile().exists()) { 
            return false;
        }
        
        try {
            return getRootUrl() != null;
        } catch (TranslatorException e) {
            return false;
        }
    }
    
    /**
     * Reports ConfigFile.probeWritable for the underlying file.
     */
    public boolean hasChanges() {
        return getConfigFile().probeWritable();
    }
    
    public File getFile() {
        return getConfigFile().getConfigFile();
    }

    /**
     * Reads a single INSTALLATION_ID value. Returns null when the value is absent; otherwise
     * Author.fromId parses it and may throw TranslatorException.
     */
    public Author getRootUrl() throws TranslatorException {
        String id = getConfigFile().getString(SettingKey.INSTALLATION_ID);

        if (id == null) {
            return null;
        }
        
        return Author.fromId(id);        
    }
    
    /**
     * Reads INSTALLATION_ID as a list. Null or empty gives an immutable empty list; otherwise each
     * id is parsed in order, and one id that fails to parse fails the whole call.
     */
    public List getRootUrls() throws TranslatorException {
        List ids = getConfigFile().getStringList(SettingKey.INSTALLATION_ID);
        
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        
        List result = new ArrayList(ids.size());
        for (Iterator it = ids.iterator(); it.hasNext(); ) {
            String id = (String) it.next();
            result.add(Author.fromId(id));
        }
        
        return result;        
    }
    
    public void setRootUrl(Author name) {
        SettingKey key = SettingKey.INSTALLATION_ID;
        
        if (name == null) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setString(key, name.toString());
        }            
    }
    
    /**
     * Appends to the INSTALLATION_ID list instead of replacing it as setRootUrl does.
     */
    public void addRootUrl(Author name) {
        SettingKey key = SettingKey.INSTALLATION_ID;
        getConfigFile().appendString(key, name.toString());
    }
    
    public String getUuid() {
        return getConfigFile().getString(SettingKey.INSTALLATION_LICENSE);
    }

    /**
     * Returns the LICENSE section with the latest last-sync date, or null when there are no
     * sections. The test uses before, so equal dates keep the earlier section: with dates t1 < t2
     * for sections A then B, B is returned, and with equal dates A is returned. A section whose
     * date is null leaves last null, so the next section replaces it.
     */
    public String getLatestSection() throws TranslatorException {
        String result = null;
        Date last = null;        
        
        for (Iterator it = getSectionNames().iterator(); it.hasNext(); ) {
            String section = (String) it.next();
            Date date = getLastSync(section);
            
            if (last == null) {
                result = section;
                last = date;
                continue;
            }
            
            if (last.before(date)) {
                result = section;
                last = date;
            }
        }
        
        return result;
    }

    public void setUuid(String uuid) {
        SettingKey key = SettingKey.INSTALLATION_LICENSE;
        
        if (uuid == null) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setString(key, uuid);
        }        
    }
    
    public Date getTimestamp() throws TranslatorException {        
        return getConfigFile().getDate(SettingKey.INSTALLATION_INSTALL_TIME);
    }
    
    public void setTimestamp(Date timestamp) {
        getConfigFile().setDate(SettingKey.INSTALLATION_INSTALL_TIME, timestamp);            
    }
    
    /**
     * 0 is passed to getLong as the default.
     */
    public long getSequence() {
        return getConfigFile().getLong(SettingKey.INSTALLATION_INITIAL_REVISION, 0);
    }
    
    public void setSequence(long sequence) {
        getConfigFile().setLong(SettingKey.INSTALLATION_INITIAL_REVISION, sequence);        
    }
    
    /**
     * The section is chosen by ConfigSnapshot.pickSection instead of being fixed to LICENSE as in
     * getSectionNames.
     */
    public List getEntryNames() {
        SectionKey key = ConfigSnapshot.pickSection(getConfigFile());
        return getConfigFile().getSubsections(key);
    }

    /**
     * Read with strict set to true and no default. A value that ConversionDirection.fromName
     * cannot map raises TranslatorException quoting that value.
     */
    public ConversionDirection getDirection(String section) throws TranslatorException {
        String value = getConfigFile().readString(SettingKey.PROJECT_DIRECTION.withSection(section), null, true);
        ConversionDirection result = ConversionDirection.fromName(value);
        
        if (result == null) {
            throw TranslatorException.createFormatted("Unknown translation direction '%s'", value);
        }
        
        return result;
    }
    
    public void setDirection(String section, ConversionDirection value) {
        SettingKey key = SettingKey.PROJECT_DIRECTION.withSection(section);
        
        if (value == null) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setString(key, value.getName());
        }
    }

    public void setUrl(String section, String value) {
        SettingKey key = SettingKey.PROJECT_LICENSE_ID.withSection(section);
        
        if (value == null) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setString(key, value);
        }
    }
    
    public String getUrl(String section) {
        return getConfigFile().getString(SettingKey.PROJECT_LICENSE_ID.withSection(section));
    }
    
    // section entries
    
    public List getSectionNames() {
        // Names of LICENSE subsections; each one is the section id used by the per-section getters
        // and setters below.
        return getConfigFile().getSubsections(SectionKey.LICENSE);
    }

    public String getUser(String section) {
        return getConfigFile().getString(SettingKey.LICENSE_NAME.withSection(section));
    }
    
    public void setUser(String section, String value) {
        SettingKey key = SettingKey.LICENSE_NAME.withSection(section); 
        
        if (value == null) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setString(key, value);
        }        
    }

    public String getPassword(String section) {
        return getConfigFile().getString(SettingKey.LICENSE_PURCHASE_ID.withSection(section));
    }
    
    public void setPassword(String section, String value) {
        SettingKey key = SettingKey.LICENSE_PURCHASE_ID.withSection(section);
        
        if (value == null) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setString(key, value);
        }        
    }
    
    /**
     * True is stored and false removes the key. Since getFlag passes false as its default, false
     * and absent read the same.
     */
    public void setFlag(String section, boolean value) {
        SettingKey key = SettingKey.LICENSE_TRIAL.withSection(section);
        
        if (value) {
            getConfigFile().setBoolean(key, value);
        } else {
            getConfigFile().removeOption(key);
        }        
    }
    
    public boolean getFlag(String section) {
        return getConfigFile().getBoolean(SettingKey.LICENSE_TRIAL.withSection(section), false);
    }

    /**
     * Derived from the stored password value through SourceType.fromKey.
     */
    public SourceType getSourceType(String section) {
        return SourceType.fromKey(getPassword(section));
    }
    
    /**
     * This setter and the max and head revision setters store negative values as given, unlike the
     * three registered-limit setters. Their getters pass -1 as the default.
     */
    public void setMinRevision(String section, int rev) {
        SettingKey key = SettingKey.LICENSE_GLOBAL_COMMITTERS_LIMIT.withSection(section);
        getConfigFile().setInt(key, rev);          
    }
    
    public int getMinRevision(String section) {
        SettingKey key = SettingKey.LICENSE_GLOBAL_COMMITTERS_LIMIT.withSection(section);
        return getConfigFile().getInt(key, -1);       
    }

    public void setMaxRevision(String section, int rev) {
        SettingKey key = SettingKey.LICENSE_COMMITTERS_LIMIT.withSection(section);
        getConfigFile().setInt(key, rev);          
    }

    public int getMaxRevision(String section) {
        SettingKey key = SettingKey.LICENSE_COMMITTERS_LIMIT.withSection(section);
        return getConfigFile().getInt(key, -1);       
    }

    public void setHeadRevision(String section, int rev) {
        SettingKey key = SettingKey.LICENSE_REPOSITORIES_LIMIT.withSection(section);
        getConfigFile().setInt(key, rev);          
    }
    
    public int getHeadRevision(String section) {
        SettingKey key = SettingKey.LICENSE_REPOSITORIES_LIMIT.withSection(section);
        return getConfigFile().getInt(key, -1);       
    }

    public int getStartRevision(String section) {
        SettingKey key = SettingKey.LICENSE_REGISTERED_GLOBAL_COMMITTERS_LIMIT.withSection(section); 
        return getConfigFile().getInt(key, -1);
    }
    
    /**
     * Negative values remove the key, and getStartRevision passes -1 as the default, so storing -1
     * reads back as -1 either way.
     */
    public void setStartRevision(String section, int startRevision) {
        SettingKey key = SettingKey.LICENSE_REGISTERED_GLOBAL_COMMITTERS_LIMIT.withSection(section);
        
        if (startRevision < 0) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setInt(key, startRevision);
        }
    }
    
    public int getEndRevision(String section) {
        SettingKey key = SettingKey.LICENSE_REGISTERED_COMMITTERS_LIMIT.withSection(section); 
        return getConfigFile().getInt(key, -1);
    }

    public void setEndRevision(String section, int endRevision) {
        SettingKey key = SettingKey.LICENSE_REGISTERED_COMMITTERS_LIMIT.withSection(section);
        
        if (endRevision < 0) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setInt(key, endRevision);
        }        
    }
    
    public int getChangeCount(String section) {
        SettingKey key = SettingKey.LICENSE_REGISTERED_REPOSITORIES_LIMIT.withSection(section); 
        return getConfigFile().getInt(key, -1);
    }

    public void setChangeCount(String section, int changeCount) {
        SettingKey key = SettingKey.LICENSE_REGISTERED_REPOSITORIES_LIMIT.withSection(section);
        
        if (changeCount < 0) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setInt(key, changeCount);
        }
    }
    
    /**
     * Returns null when absent; otherwise the value is parsed by Location.parse.
     */
    public Location getProtocol(String section) {
        String value = getConfigFile().getString(SettingKey.LICENSE_VERSIONS.withSection(section));
        if (value == null) {
            return null;
        }
        
        return Location.parse(value);
    }

    public void setProtocol(String section, Location value) {
        SettingKey key = SettingKey.LICENSE_VERSIONS.withSection(section);
        
        if (value == null) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setString(key, value.toString());
        }        
    }
    
    public Date getModifiedDate(String section) throws TranslatorException {
        return getConfigFile().getDate(SettingKey.LICENSE_UPGRADE_UNTIL_TIME.withSection(section));
    }
    
    public void setModifiedDate(String section, Date date) {
        getConfigFile().setDate(SettingKey.LICENSE_UPGRADE_UNTIL_TIME.withSection(section), date);        
    }

    public Date getCreatedDate(String section) throws TranslatorException {
        return getConfigFile().getDate(SettingKey.LICENSE_EXPIRE_TIME.withSection(section));
    }
    
    public void setCreatedDate(String section, Date date) {
        getConfigFile().setDate(SettingKey.LICENSE_EXPIRE_TIME.withSection(section), date);        
    }
    
    public Author getParentUrl(String section) throws TranslatorException {
        String id = getConfigFile().getString(SettingKey.LICENSE_REPOSITORY_ID.withSection(section));
        if (id == null) {
            return null;
        }
        
        return Author.fromId(id);        
    }
    
    public void setParentUrl(String section, String parentUrl) {
        SettingKey key = SettingKey.LICENSE_REPOSITORY_ID.withSection(section);
        
        if (parentUrl == null) {
            getConfigFile().removeOption(key);
        } else {
            getConfigFile().setString(key, parentUrl);
        }        
    }
    
    public Date getLastSync(String section) throws TranslatorException {
        return getConfigFile().getDate(SettingKey.LICENSE_REGISTER_TIME.withSection(section));
    }
    
    public void setLastSync(String section, Date date) {
        getConfigFile().setDate(SettingKey.LICENSE_REGISTER_TIME.withSection(section), date);        
    }
    
    /**
     * Duplicates are skipped by checking the parsed list with List.contains, which uses
     * Registration.equals. Stored strings that fail to parse are not in that list.
     */
    public void addRegistration(Registration reg) throws TranslatorException {
        if (getRegistrations().contains(reg)) {
            return;
        }
        
        SettingKey key = SettingKey.MIRROR_URL;
        getConfigFile().appendString(key, reg.toString());
    }
    
    /**
     * Strings for which Registration.parse returns null are dropped, so the result can be shorter
     * than the stored list.
     */
    public List getRegistrations() throws TranslatorException {
        List regs = new LinkedList();
        
        for (Iterator it = getConfigFile().getStringList(SettingKey.MIRROR_URL).iterator(); it.hasNext(); ) {
            String str = (String) it.next();
            Registration reg = Registration.parse(str);
            if (reg != null) {
                regs.add(reg);
            }
        }
        
        return regs;
    }

    /**
     * registerEntry writes the section and returns its id, which then becomes the uuid. addEntry
     * clears a matching uuid first, so the uuid is set again only after the section is written.
     */
    public void register(LicenseRequest data) throws TranslatorException {
        setUuid(registerEntry(data));
    }

    public boolean containsEntry(String section) {
        return getConfigFile().getSubsections(SectionKey.LICENSE).contains(section); 
    }
    
    /**
     * Clears the uuid when it names this section, then removes the LICENSE subsection.
     * registerEntry calls this to start from an empty section.
     */
    public void addEntry(String section) {
        if (section.equals(getUuid())) {
            setUuid((String) null);
        }
        
        getConfigFile().removeSection(SectionKey.LICENSE, section);
    }
    
    /**
     * A section id equal to the current uuid clears the uuid before the section is removed.
     */
    public void removeEntry(String section) {
        if (section.equals(getUuid())) {
            setUuid((String) null);
        }

        getConfigFile().removeSection(SectionKey.LICENSE, section);
    }

    /**
     * Copies the root id, sequence, timestamp and uuid, then each LICENSE section through
     * copyEntry, then url and direction for each section from getEntryNames. If getDirection
     * throws for a source entry, the copy stops with earlier values already written.
     */
    public void copyFrom(RepositoryConfig2 source) throws TranslatorException {
        setRootUrl(source.getRootUrl());
        setSequence(source.getSequence());
        setTimestamp(source.getTimestamp());
        setUuid(source.getUuid());
        
        for (Iterator it = source.getSectionNames().iterator(); it.hasNext();) {
            String section = (String) it.next();
            copyEntry(source, section);
        }

        for (Iterator it = source.getEntryNames().iterator(); it.hasNext();) {
            String section = (String) it.next();
            setUrl(section, source.getUrl(section));
            setDirection(section, source.getDirection(section));
        }
        
    }
    
    /**
     * Copies user, password, flag, the three dates and the three registered limits; the protocol
     * and the min, max and head revision values are not copied. The parent id is passed on as its
     * Author string form.
     */
    public void copyEntry(RepositoryConfig2 source, String section) throws TranslatorException {
        setUser(section, source.getUser(section));
        setPassword(section, source.getPassword(section));
        setFlag(section, source.getFlag(section));
        setLastSync(section, source.getLastSync(section));
        setModifiedDate(section, source.getModifiedDate(section));
        setCreatedDate(section, source.getCreatedDate(section));
        setStartRevision(section, source.getStartRevision(section));
        setEndRevision(section, source.getEndRevision(section));
        setChangeCount(section, source.getChangeCount(section));
        
        Author name = source.getParentUrl(section);
        setParentUrl(section, (name == null) ? null : name.toString());
    }
    
    /**
     * A missing lid is rejected before anything is written. The committers count is written to
     * both the start and min revision keys. A LicenseException from the request getters is
     * rethrown as TranslatorException, and fields written before it stay in place.
     */
    private String registerEntry(LicenseRequest data) throws TranslatorException {
        String section = data.getLid();
        if (section == null) {
            throw ConfigurationException.createFormatted("Invalid registration data.");
        }
        
        addEntry(section);
        setUser(section, data.getName());
        setPassword(section, data.getPurchaseId());
        setProtocol(section, data.getSupportedVersions());
        
        try {
            setFlag(section, data.isTrial());
            setModifiedDate(section, data.getFreeUpgradesUntil());
            setCreatedDate(section, data.getExpirationDate());
            setStartRevision(section, data.getCommitters());
            setMinRevision(section, data.getCommitters());
            setMaxRevision(section, data.getCommittersPerRepository());
            setHeadRevision(section, data.getRepositories());
        } catch (LicenseException e) {
            throw TranslatorException.createFromCause(e);
        }
        
        return section;
    }
}
