/*
 * Keeps a report of RegistrationEntry values and a heartbeat date in a user config file. Callers
 * load, then update or reset, then close; close is the only step that saves. Each entry's
 * LicenseError name becomes a camel-case key in the REPORT section, and getEntries reverses this
 * by probing every LicenseError for a stored value.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.SectionKey;
import org.tmatesoft.translator.config.SettingKey;
import org.tmatesoft.translator.license.LicenseError;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.logging.ErrorLog;

public class Snapshot {
    /**
     * Every read and write goes through this config in memory until close saves it.
     */
    private final ConfigFile store;

    public Snapshot(File store) {
        this.store = ConfigFile.openUserConfig(store, store.getParentFile());
    }

    /**
     * Any failure while loading, unchecked ones included, is logged and not thrown.
     */
    public void load() {
        try {
            store.load();
        } catch (Throwable th) {
            ErrorLog.getInstance().logException(th);
        }
    }

    public void close() throws TranslatorException {
        store.save();
    }

    public void update(List entries) {
        update(entries, null);
    }

    /**
     * Removes the whole REPORT section first, so entries missing from the new list disappear. It
     * then writes the entries that have a value and records when, or the current time if null, as
     * the heartbeat time.
     */
    public void update(List entries, Date when) {
        store.removeSection(SectionKey.REPORT, null);
        if (!entries.isEmpty()) {
            writeEntries(entries);
        }

        if (when == null) {
            when = new Date();
        }

        store.setDate(SettingKey.HEARTBEAT_TIME, when);
    }

    public Date getSyncDate() throws TranslatorException {
        return store.getDate(SettingKey.HEARTBEAT_TIME);
    }

    /**
     * Clears the REPORT section without saving; close must follow for the change to persist.
     */
    public void reset() {
        store.removeSection(SectionKey.REPORT, null);
    }

    private void writeEntries(List entries) {
        for (Iterator it = entries.iterator(); it.hasNext();) {
            RegistrationEntry entry = (RegistrationEntry) it.next();
            SettingKey property = toProperty(entry.getError());
            String value = entry.getValue();
            if (value != null) {
                store.setString(property, normalizeNewlines(value));
            }
        }
    }

    private String normalizeNewlines(String s) {
        // Where the separator is already '/' only line endings change. "\r\n" is replaced before a
        // lone '\r', so a CRLF pair yields one '\n', not two.
        return s.replace(File.separatorChar, '/').replace("\r\n", "\n").replace("\r", "\n");
    }

    /**
     * Probes each LicenseError in declaration order, so the result follows enum order and not the
     * order in which the entries were written.
     */
    public List getEntries() {
        List values = new ArrayList();
        LicenseError[] errors = LicenseError.values();
        for (int i = 0; i < errors.length; i++) {
            LicenseError error = errors[i];
            SettingKey property = toProperty(error);
            String value = store.getString(property);
            if (value != null) {
                values.add(new RegistrationEntry(error, value));
            }
        }
        return values;
    }

    private static SettingKey toProperty(LicenseError error) {
        String camel = snakeToCamel(error.name());
        return SettingKey.ofKey(SectionKey.REPORT, camel);
    }

    /**
     * Lower-cases letters, upper-cases the first letter after an underscore and drops underscores:
     * "NOT_VALID" becomes "notValid", and "A__B" becomes "aB".
     */
    private static String snakeToCamel(String s) {
        StringBuilder result = new StringBuilder();

        boolean firstLetter = true;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '_') {
                firstLetter = false;
            } else {
                if (firstLetter) {
                    result.append(Character.toLowerCase(c));
                } else {
                    result.append(Character.toUpperCase(c));
                    firstLetter = true;
                }
            }

        }

        return result.toString();
    }
}
