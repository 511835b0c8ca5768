/*
 * Adapts a JGit StoredConfig to the PropertyBag interface by forwarding each typed get, set and
 * unset call to the wrapped config, which holds all values in memory. load and save are the only
 * calls that touch storage, and they convert IOException and ConfigInvalidException into
 * RepoException. Setters change only the in-memory values until save is called.
 */
package app.soldevel;

import app.errors.RepoException;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.StoredConfig;

public class GitConfigWrapper implements PropertyBag {

    private final StoredConfig config;

    public GitConfigWrapper(StoredConfig config) {
        this.config = config;
    }

    /**
     * Both checked failures, I/O and malformed syntax, are wrapped into the one RepoException
     * type, so callers handle a single error.
     */
    public void load() throws RepoException {
        try {
            config.load();
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } catch (ConfigInvalidException e) {
            throw RepoException.wrap(e);
        }
    }

    public void save() throws RepoException {
        try {
            config.save();
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }


    /**
     * Getters return defval when the key is absent, and the forms without a subsection read keys
     * stored directly under the section.
     */
    public int getInt(String section, String name, int defval) {
        return config.getInt(section, name, defval);
    }

    public int getSubsectionInt(String section, String subsection, String name,
                                int defval) {
        return config.getInt(section, subsection, name, defval);
    }

    public long getSubsectionLong(String section, String subsection, String name,
                                  long defval) {
        return config.getLong(section, subsection, name, defval);
    }

    public boolean getBoolean(String section, String name, boolean defval) {
        return config.getBoolean(section, name, defval);
    }

    public boolean getSubsectionBoolean(String section, String subsection,
                                        String name, boolean defval) {
        return config.getBoolean(section, subsection, name, defval);
    }

    public String getString(String section, String subsection, String name) {
        return config.getString(section, subsection, name);
    }

    public Set getSubsections(String section) {
        return config.getSubsections(section);
    }

    public Set getSections() {
        return config.getSections();
    }

    public void setSubsectionInt(String section, String subsection, String name, int value) {
        config.setInt(section, subsection, name, value);
    }

    public void setSubsectionLong(String section, String subsection, String name, long value) {
        config.setLong(section, subsection, name, value);
    }

    public void setSubsectionBoolean(String section, String subsection, String name, boolean value) {
        config.setBoolean(section, subsection, name, value);
    }

    public void setSubsectionString(String section, String subsection, String name, String value) {
        config.setString(section, subsection, name, value);
    }

    public void unsetValue(String section, String subsection, String name) {
        config.unset(section, subsection, name);
    }

    public void unsetSection(String section, String subsection) {
        config.unsetSection(section, subsection);
    }

    /**
     * Returns the whole configuration serialized as text by toText, not a file system path.
     */
    public String getFilePath(){
        return config.toText();
    }

    /**
     * Parses the given text into the in-memory config; unlike load, a ConfigInvalidException
     * passes through unwrapped.
     */
    public void fromText(String text) throws ConfigInvalidException {
        config.fromText(text);
    }

    @Override
    public String toString() {
        return config.toString();
    }

    /**
     * Reads the pathnameencoding key in section svn with no subsection, and gives null when it is
     * unset.
     */
    public String getPathnameEncoding() {
        return getString("svn", null, "pathnameencoding");
    }

    /**
     * A null value removes the key instead of storing it, so getPathnameEncoding returns null
     * again afterwards; nothing reaches disk until save.
     */
    public void setPathnameEncoding(String value) {
        if (value == null) {
            unsetValue("svn", null, "pathnameencoding");
        } else {
            setSubsectionString("svn", null, "pathnameencoding", value);
        }
    }
}
