/*
 * Reads client-certificate settings from a loaded config file: a certificate file and its
 * password. Each is looked up first for a given realm and then in the general certificate section.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.SectionKey;
import org.tmatesoft.translator.config.SettingKey;
import org.tmatesoft.translator.util.TranslatorException;

public class CertificateStore implements CredentialProvider {

    private static final SectionKey certGroup = SectionKey.forName("certificate");
    private static final SettingKey fileKey = SettingKey.ofGroupKey(certGroup, null, "file");
    private static final SettingKey passwordKey = SettingKey.ofGroupKey(certGroup, null, "password");

    private final ConfigFile store;

    public static CertificateStore open(File file) throws TranslatorException {
        // Passes the file's own directory as the base to openFileConfig.
        return open(file, file.getParentFile());
    }

    public static CertificateStore open(File file, File parent) throws TranslatorException {
        ConfigFile store = ConfigFile.openFileConfig(file, parent);
        // Loading happens here. The public constructor takes the ConfigFile as is and does not
        // load it, so its caller must load first.
        store.load();
        return new CertificateStore(store);
    }

    public CertificateStore(ConfigFile store) {
        this.store = store;
    }

    public File getCertFile(String realm) {
        // A null realm, or a realm with no file entry, falls back to the general key, so one
        // shared certificate covers every realm lacking its own.
        if (realm != null) {
            final File file = store.getFile(fileKey.withSection(realm));
            if (file != null) {
                return file;
            }
        }

        return store.getFile(fileKey);
    }

    public String getCertPassword(String realm) {
        if (realm != null) {
            final String password = store.getString(passwordKey.withSection(realm));
            if (password != null) {
                return password;
            }
        }

        return store.getString(passwordKey);
    }

}
