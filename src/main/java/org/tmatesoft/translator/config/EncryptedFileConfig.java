/*
 * Stores configuration text in encrypted form on disk by overriding the two text conversion hooks
 * of a file-based config. Serialized text is encrypted with the instance's RSA key parameters
 * before it is written. Loaded text is decrypted with the legacy key set before it is parsed. Any
 * failure in either direction surfaces as a SettingsException.
 */
package org.tmatesoft.translator.config;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.license.CipherSpec;
import org.tmatesoft.translator.license.RegistrationKeyCodec;
import org.tmatesoft.translator.license.RsaKeyParams;

class EncryptedFileConfig extends FileBasedConfig {
    private final RsaKeyParams key;

    public EncryptedFileConfig(File file, FS fs, RsaKeyParams key) {
        super(file, fs);
        this.key = key;
    }

    /**
     * Builds the plain text through the parent first, then encrypts the whole text with the key
     * given to the constructor and the default cipher spec.
     */
    @Override
    public String toText() {
        String text = super.toText();

        RegistrationKeyCodec codec = RegistrationKeyCodec.forEncryption(key, CipherSpec.DEFAULT);
        try {
            return codec.encrypt(text);
        } catch (Throwable e) {
            throw new SettingsException("Failed to encrypt registration data", e);
        }
    }

    /**
     * Decrypts with RsaKeyParams.LEGACY_KEYS rather than the instance key. Any Throwable from
     * decrypting or parsing is wrapped, so errors do not escape in their original type.
     */
    @Override
    public void fromText(String text) {
        RegistrationKeyCodec codec = RegistrationKeyCodec.forDecryption();
        try {
            text = codec.decrypt(text, RsaKeyParams.LEGACY_KEYS);
            super.fromText(text);
        } catch (Throwable e) {
            throw new SettingsException("Failed to decrypt registration data", e);
        }
    }
}
