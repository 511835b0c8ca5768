/*
 * Reads and writes repository settings in a JGit file-based config. Values for one remote live
 * under a section named by the layout and a subsection given by sectionNamer's toString. Named
 * accessors, such as the repos root, the uuid and the branches and tags max revisions, go through
 * getValue, setValue and their long forms, which all use that fixed section and subsection. The
 * read and unset methods that take explicit names reach any part of the file. Changes stay in
 * memory until save, and reads reflect the file only after load.
 */
package app.soldevel;

import app.errors.RepoException;
import app.errors.ConfigException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;

import app.repo.ops.EntryKind;
import app.repo.ops.SvnUrl;

public class RepoConfig {

    private final EntryKind sectionNamer;
    private final FileBasedConfig fileConfig;
    private final String section;

    public RepoConfig(RepoContext repoContext, EntryKind sectionNamer) {
        // FileBasedConfig reads and writes the path returned by getMetadataDir and uses the
        // repository's FS for file access.
        File configFile = repoContext.getWorkingCopy().getMetadataDir();
        this.fileConfig = new FileBasedConfig(configFile, repoContext.getRepository().getFS());

        this.sectionNamer = sectionNamer;
        // The section name is fixed at construction, so a later change to the layout is not seen.
        this.section = repoContext.getSvnLayout().getRemoteSectionName();
    }

    public SvnUrl getReposRoot() throws ConfigException {
        final String reposRoot = getValue("reposRoot");
        // A missing value gives null instead of an error; a value that is present is parsed as an
        // encoded URL and may throw ConfigException.
        if (reposRoot == null) {
            return null;
        }
        return SvnUrl.parseEncoded(reposRoot);
    }

    public void setReposRoot(SvnUrl url) {
        this.setValue("reposRoot", url.toString());
    }

    public String getUuid() {
        return getValue("uuid");
    }

    public void setUuid(String uuid) {
        setValue("uuid", uuid);
    }

    public long getBranchesMaxRev() {
        // -1 is returned when no max revision has been stored yet.
        return getLongValue("branches-maxRev", -1L);
    }

    public void setBranchesMaxRev(long value) {
        setLongValue("branches-maxRev", value);
    }

    public long getTagsMaxRev() {
        return getLongValue("tags-maxRev", -1L);
    }

    public void setTagsMaxRev(long value) {
        setLongValue("tags-maxRev", value);
    }

    public Set getSections() {
        return fileConfig.getSections();
    }

    public void removeUuid() {
        removeValue("uuid");
    }

    public void removeReposRoot() {
        removeValue("reposRoot");
    }

    public void setLongValue(String type, long value) {
        // sectionNamer.toString() is evaluated on each call, so the subsection used is whatever it
        // returns at that moment.
        fileConfig.setLong(section, sectionNamer.toString(), type, value);
    }

    public long getLongValue(String type, long defaultVal) {
        return readLong(section, sectionNamer.toString(), type, defaultVal);
    }

    public void setValue(String type, String value) {
        fileConfig.setString(section, sectionNamer.toString(), type, value);
    }

    public String getValue(String type) {
        return readString(section, sectionNamer.toString(), type);
    }

    public long readLong(String section, String subsection, String type, long defaultVal) {
        return fileConfig.getLong(section, subsection, type, defaultVal);
    }

    public boolean readBoolean(String section, String name, boolean defaultVal) {
        return fileConfig.getBoolean(section, name, defaultVal);
    }

    public boolean readBoolean(String section, String subsection, String name, boolean defaultVal) {
        return fileConfig.getBoolean(section, subsection, name, defaultVal);
    }

    public String readString(String section, String subsection, String name) {
        return fileConfig.getString(section, subsection, name);
    }

    public String[] readStringList(String section, String subsection, String name) {
        return fileConfig.getStringList(section, subsection, name);
    }

    public Set getSubsections(String section) {
        return fileConfig.getSubsections(section);
    }

    public Set getNames(String section) {
        return fileConfig.getNames(section);
    }

    public Set getNames(String section, String subsection) {
        return fileConfig.getNames(section, subsection);
    }

    public void unsetValue(String section, String subsection, String name) {
        fileConfig.unset(section, subsection, name);
    }

    public void unsetSection(String section, String subsection) {
        fileConfig.unsetSection(section, subsection);
    }

    public String toText() {
        return fileConfig.toText();
    }

    public void fromText(String as) throws ConfigInvalidException {
        this.fileConfig.fromText(as);
    }

    public void load() throws IOException, ConfigInvalidException {
        // Unlike save, load lets IOException and ConfigInvalidException escape unwrapped.
        fileConfig.load();
    }

    public void save() throws RepoException {
        try {
            fileConfig.save();
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }

    private void removeValue(String name) {
        unsetValue(section, sectionNamer.toString(), name);
    }

}
