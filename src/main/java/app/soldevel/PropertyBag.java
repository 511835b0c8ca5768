/*
 * Configuration store addressed by section, optional subsection and key name. Typed getters return
 * the caller's default when a value is absent. Setters and unset calls change the values held in
 * memory; save writes them out and load reads them back. fromText fills the store from
 * configuration text and throws JGit's ConfigInvalidException on malformed input.
 */
package app.soldevel;

import app.errors.RepoException;

import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;

public interface PropertyBag
{
	void load() throws RepoException;

	void save() throws RepoException;

	int getInt(String section, String name, int defaultValue);

	int getSubsectionInt(String section, String subsection, String name, int defaultValue);

	long getSubsectionLong(String section, String subsection, String name, long defaultValue);

	boolean getBoolean(String section, String name, boolean defaultValue);

	boolean getSubsectionBoolean(String section, String subsection, String name, boolean defaultValue);

	/**
	 * Unlike the typed getters, this takes no default value.
	 */
	String getString(String section, String subsection, String name);

	Set getSubsections(String section);

	Set getSections();

	void setSubsectionInt(String section, String subsection, String name, final int value);

	void setSubsectionLong(String section, String subsection, String name, final long value);

	void setSubsectionBoolean(String section, String subsection, String name, final boolean value);

	void setSubsectionString(String section, String subsection, String name, final String value);

	void unsetValue(String section, String subsection, String name);

	/**
	 * Removes a whole section or subsection rather than one key.
	 */
	void unsetSection(String section, String subsection);

	String getFilePath();

	void fromText(String text) throws ConfigInvalidException;
}
