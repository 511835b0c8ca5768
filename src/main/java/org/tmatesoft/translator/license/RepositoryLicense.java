/*
 * Reads and writes a license config file: global license settings copied once from a
 * LicenseRequest, plus per-repository subsections keyed by an Author string that record an
 * installation path, dates and counters taken from a RepositoryConfig2. Callers load the file,
 * apply a request and repositories, then commit, which stamps missing creation dates and saves.
 * Setters remove an option when given null or a negative number. The int and long getters return
 * -1 when the option is absent, so -1 and a missing entry mean the same thing.
 */
package org.tmatesoft.translator.license;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.config.SectionKey;
import org.tmatesoft.translator.config.SettingKey;
import org.tmatesoft.translator.sync.Author;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLicense {
    private final Environment context;
    /**
     * Backing config that every getter and setter works on; commit writes its changes out.
     */
    private final ConfigFile props;
    private final String name;

    public static RepositoryLicense create(Environment context, File file, String name) {
        ConfigFile config = ConfigFile.openUserConfig(file, file.getParentFile());
        return new RepositoryLicense(context, config, name);
    }

    private RepositoryLicense(Environment context, ConfigFile props, String name) {
        this.context = context;
        this.props = props;
        this.name = name;
    }

    private ConfigFile getProps() {
        return props;
    }

    public String getName() {
        return name;
    }

    public void load() throws TranslatorException {
        getProps().load();
    }

    public void commit() throws TranslatorException {
        Date date = new Date();
        // One timestamp covers all repositories stamped in this commit; a repository that already
        // has a created date keeps it, so the date records the first commit that saw it.
        for (Author repo : getRepositories()) {
            if (getCreatedDate(repo) == null) {
                setCreatedDate(repo, date);
            }
        }

        getProps().save();

        context.deleteFiles(getProps().getConfigFile());
    }

    /**
     * Reports only what probeWritable says about the config location; the license values
     * themselves are not checked.
     */
    public boolean isValid() {
        return getProps().probeWritable();
    }

    public void applyProperties(LicenseRequest request) throws TranslatorException {
        // license properties have already been written.
        if (getProps().getSections().contains(SectionKey.LICENSE.getName())) {
            return;
        }

        try {
            // fill global properties
            setCompany(request.getName());
            // Request fields map to differently named settings: the purchase id becomes the
            // contact, the supported versions become the type, the free-upgrade date becomes the
            // valid-from date, and the rid becomes the comment.
            setContact(request.getPurchaseId());
            setEvaluation(request.isTrial());
            setType(request.getSupportedVersions());
            setValidFrom(request.getFreeUpgradesUntil());
            setValidUntil(request.getExpirationDate());
            setComment(request.getRid());

            // fill limits, note that a negative value removes property from a file
            setRepositoryLimit(request.getCommitters());
            // Committers go to the repository limit, committers per repository to the committer
            // limit, and repositories to the extra limit; a request with 10 committers stores
            // LICENSE_GLOBAL_COMMITTERS_LIMIT = 10.
            setCommitterLimit(request.getCommittersPerRepository());
            setExtraLimit(request.getRepositories());
        } catch (LicenseException e) {
            // A LicenseException is rethrown with the original as its cause, and any setters that
            // already ran leave their changes in the config.
            throw TranslatorException.createFromCause(e);
        }
    }

    public void applyRepository(RepositoryConfig2 repository) throws TranslatorException {
        Author key = repository.getRootUrl();
        // A repository without a root URL is rejected before any setting is written.
        if (key == null) {
            throw TranslatorException.createFormatted("Invalid repository signature.");
        }

        // fill installation properties
        setRepositoryFile(key, repository.getFile());
        // Sections are keyed by the root URL's string form, so two configs with the same root
        // write into one shared section.
        setLastModified(key, repository.getTimestamp());
        setSize(key, repository.getSequence());

        // The sync date and the three counters come from the repository's values for this license,
        // looked up by this license's name.
        setSyncDate(key, repository.getLastSync(getName()));
        setRevisionCount(key, repository.getStartRevision(getName()));
        setCommitCount(key, repository.getEndRevision(getName()));
        setBranchCount(key, repository.getChangeCount(getName()));
    }

    public String getCompany() {
        return getProps().getString(SettingKey.LICENSE_NAME);
    }

    public void setCompany(String value) {
        SettingKey key = SettingKey.LICENSE_NAME;
        if (value == null) {
            getProps().removeOption(key);
        } else {
            getProps().setString(key, value);
        }
    }

    public String getContact() {
        return getProps().getString(SettingKey.LICENSE_PURCHASE_ID);
    }

    public void setContact(String value) {
        SettingKey key = SettingKey.LICENSE_PURCHASE_ID;
        if (value == null) {
            getProps().removeOption(key);
        } else {
            getProps().setString(key, value);
        }
    }

    public Location getType() {
        String value = getProps().getString(SettingKey.LICENSE_VERSIONS);
        if (value == null) {
            return null;
        } else {
            // setType stores location.toString(), and this parses that text back.
            return Location.parse(value);
        }
    }

    public void setType(Location location) {
        SettingKey key = SettingKey.LICENSE_VERSIONS;
        if (location == null) {
            getProps().removeOption(key);
        } else {
            getProps().setString(key, location.toString());
        }
    }

    public boolean isEvaluation() {
        // An absent option means not a trial, which matches setEvaluation removing the option for
        // false instead of storing it.
        return getProps().getBoolean(SettingKey.LICENSE_TRIAL, false);
    }


    public SourceType getLicense() {
        // Derived from the contact value, that is, the purchase id, through SourceType.fromKey; no
        // separate option is stored.
        return SourceType.fromKey(getContact());
    }

    public void setEvaluation(boolean value) {
        SettingKey key = SettingKey.LICENSE_TRIAL;
        if (value) {
            getProps().setBoolean(key, true);
        } else {
            getProps().removeOption(key);
        }
    }

    public Date getValidFrom() throws TranslatorException {
        // Stored under LICENSE_UPGRADE_UNTIL_TIME, which applyProperties fills from the
        // free-upgrades date.
        return getProps().getDate(SettingKey.LICENSE_UPGRADE_UNTIL_TIME);
    }

    public void setValidFrom(Date value) {
        // Unlike the string and int setters, this passes null straight to setDate rather than
        // removing the option itself.
        getProps().setDate(SettingKey.LICENSE_UPGRADE_UNTIL_TIME, value);
    }

    public Date getValidUntil() throws TranslatorException {
        return getProps().getDate(SettingKey.LICENSE_EXPIRE_TIME);
    }

    public void setValidUntil(Date value) {
        getProps().setDate(SettingKey.LICENSE_EXPIRE_TIME, value);
    }

    public String getComment() {
        return getProps().getString(SettingKey.LICENSE_REPOSITORY_ID);
    }

    public int getRepositoryLimit() {
        return getProps().getInt(SettingKey.LICENSE_GLOBAL_COMMITTERS_LIMIT, -1);
    }


    public void setRepositoryLimit(int value) {
        SettingKey key = SettingKey.LICENSE_GLOBAL_COMMITTERS_LIMIT;
        if (value < 0) {
            getProps().removeOption(key);
        } else {
            getProps().setInt(key, value);
        }
    }

    public int getCommitterLimit() {
        return getProps().getInt(SettingKey.LICENSE_COMMITTERS_LIMIT, -1);
    }

    public void setCommitterLimit(int value) {
        SettingKey key = SettingKey.LICENSE_COMMITTERS_LIMIT;
        if (value < 0) {
            getProps().removeOption(key);
        } else {
            getProps().setInt(key, value);
        }
    }

    public int getExtraLimit() {
        return getProps().getInt(SettingKey.LICENSE_REPOSITORIES_LIMIT, -1);
    }

    public void setExtraLimit(int value) {
        SettingKey key = SettingKey.LICENSE_REPOSITORIES_LIMIT;
        if (value < 0) {
            getProps().removeOption(key);
        } else {
            getProps().setInt(key, value);
        }
    }

    public void setComment(String value) {
        SettingKey key = SettingKey.LICENSE_REPOSITORY_ID;
        if (value == null) {
            getProps().removeOption(key);
        } else {
            getProps().setString(key, value);
        }
    }

    private Set<Author> getRepositories() throws TranslatorException {
        Set<Author> result = new LinkedHashSet<Author>();
        // Each REPOSITORY subsection name becomes an Author through fromId; the LinkedHashSet
        // keeps file order and keeps one entry per equal Author.
        List<String> entries = getProps().getSubsections(SectionKey.REPOSITORY);
        for (String entry : entries) {
            result.add(Author.fromId(entry));
        }
        return result;
    }

    public Set<Author> getActiveRepositories() throws TranslatorException {
        Set<Author> result = new LinkedHashSet<Author>();
        for (Author repo : getRepositories()) {
            // Sections emptied by clearRepository have no installation path, so they are skipped
            // here but still returned by getRepositories.
            if (isUnassigned(repo)) {
                continue;
            }
            result.add(repo);
        }
        return result;
    }

    public boolean hasRepository(Author author) {
        return getProps().getSubsections(SectionKey.REPOSITORY).contains(author.toString());
    }

    public boolean isUnassigned(Author repo) {
        // True only for a section that exists but has no path; an unknown repository is not
        // unassigned.
        return hasRepository(repo) && getRepositoryFile(repo) == null;
    }

    public void clearRepository(Author repo) {
        // Resets every installation value that applyRepository writes but leaves the created date,
        // so a later commit does not restamp it.
        setRepositoryFile(repo, null);
        setLastModified(repo, null);
        setSize(repo, -1);

        setSyncDate(repo, null);
        setRevisionCount(repo, -1);
        setCommitCount(repo, -1);
        setBranchCount(repo, -1);
    }

    private Date getCreatedDate(Author repo) throws TranslatorException {
        return getProps().getDate(SettingKey.INSTALLATION_MODIFIED_TIME.withSection(repo.toString()));
    }

    public void setCreatedDate(Author repo, Date value) {
        getProps().setDate(SettingKey.INSTALLATION_MODIFIED_TIME.withSection(repo.toString()), value);
    }

    public File getRepositoryFile(Author repo) {
        return getProps().getFile(SettingKey.INSTALLATION_PATH.withSection(repo.toString()));
    }

    public void setRepositoryFile(Author repo, File value) {
        SettingKey key = SettingKey.INSTALLATION_PATH.withSection(repo.toString());
        if (value == null) {
            getProps().removeOption(key);
        } else {
            // The path is stored as absolute, so a relative File from the caller reads back
            // independent of the working directory.
            getProps().setFile(key, value.getAbsoluteFile());
        }
    }

    public Date getSyncDate(Author repo) throws TranslatorException {
        return getProps().getDate(SettingKey.INSTALLATION_REGISTER_TIME.withSection(repo.toString()));
    }

    public void setSyncDate(Author repo, Date value) {
        getProps().setDate(SettingKey.INSTALLATION_REGISTER_TIME.withSection(repo.toString()), value);
    }

    public int getRevisionCount(Author repo) {
        // Stored under INSTALLATION_GLOBAL_COMMITTERS_LIMIT; applyRepository fills it from the
        // start revision.
        return getProps().getInt(SettingKey.INSTALLATION_GLOBAL_COMMITTERS_LIMIT.withSection(repo.toString()), -1);
    }

    public void setRevisionCount(Author repo, int value) {
        SettingKey key = SettingKey.INSTALLATION_GLOBAL_COMMITTERS_LIMIT.withSection(repo.toString());
        if (value < 0) {
            getProps().removeOption(key);
        } else {
            getProps().setInt(key, value);
        }
    }

    public int getCommitCount(Author repo) {
        // applyRepository fills this from the end revision.
        return getProps().getInt(SettingKey.INSTALLATION_COMMITTERS_LIMIT.withSection(repo.toString()), -1);
    }

    public void setCommitCount(Author repo, int value) {
        SettingKey key = SettingKey.INSTALLATION_COMMITTERS_LIMIT.withSection(repo.toString());
        if (value < 0) {
            getProps().removeOption(key);
        } else {
            getProps().setInt(key, value);
        }
    }

    public void setBranchCount(Author repo, int value) {
        SettingKey key = SettingKey.INSTALLATION_REPOSITORIES_LIMIT.withSection(repo.toString());
        if (value < 0) {
            getProps().removeOption(key);
        } else {
            getProps().setInt(key, value);
        }
    }

    public int getBranchCount(Author repo) {
        // applyRepository fills this from the change count.
        return getProps().getInt(SettingKey.INSTALLATION_REPOSITORIES_LIMIT.withSection(repo.toString()), -1);
    }

    public void setLastModified(Author repo, Date value) {
        getProps().setDate(SettingKey.INSTALLATION_INSTALL_TIME.withSection(repo.toString()), value);
    }

    public Date getLastModified(Author repo) throws TranslatorException {
        return getProps().getDate(SettingKey.INSTALLATION_INSTALL_TIME.withSection(repo.toString()));
    }

    public void setSize(Author repo, long value) {
        // Stored as a long under INSTALLATION_INITIAL_REVISION; applyRepository fills it from the
        // repository's sequence.
        SettingKey key = SettingKey.INSTALLATION_INITIAL_REVISION.withSection(repo.toString());
        if (value < 0) {
            getProps().removeOption(key);
        } else {
            getProps().setLong(key, value);
        }
    }

    public long getSize(Author repo) {
        return getProps().getLong(SettingKey.INSTALLATION_INITIAL_REVISION.withSection(repo.toString()), -1);
    }
}
