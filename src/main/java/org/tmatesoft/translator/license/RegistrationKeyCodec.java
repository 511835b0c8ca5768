package org.tmatesoft.translator.license;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The encrypted block of a registration key file and of encrypted registration data. The text is
 * encrypted with a fresh symmetric key (CipherSpec); that key and its IV are raised to the RSA
 * private exponent. The block is the RSA part in LicenseKeyGenerator's base-62 text, '@', then the
 * cipher text in Base64, cut into lines. Only the holder of a public key can read it back, and
 * only the holder of the private key can write it.
 */
public class RegistrationKeyCodec {
    /** The Base64 characters that the base-62 table lacks. */
    static final char[] SPECIAL_CHARS = {'+', '/', '='};

    /**
     * '@' is in neither the base-62 alphabet nor Base64, so the first '@' splits the block.
     */
    private static final char SEPARATOR = '@';
    private static final int LINE_LENGTH = 64;
    private static final String CHARSET = "UTF-8";

    private final RsaKeyParams key;
    private final CipherSpec spec;

    private RegistrationKeyCodec(RsaKeyParams key, CipherSpec spec) {
        this.key = key;
        this.spec = spec;
    }

    public static RegistrationKeyCodec forEncryption(RsaKeyParams key, CipherSpec spec) {
        return new RegistrationKeyCodec(key, spec);
    }

    public static RegistrationKeyCodec forDecryption() {
        // A codec without a private key can only decrypt; its encrypt throws InvalidKeyException.
        return new RegistrationKeyCodec(null, CipherSpec.DEFAULT);
    }

    public String encrypt(String text) throws IOException, GeneralSecurityException {
        // Writing needs the private exponent, so a key with only the public side is refused.
        if (key == null || key.getPrivateExponent() == null) {
            throw new InvalidKeyException("Failed to encrypt data: private key is missing.");
        }

        KeyGenerator generator = KeyGenerator.getInstance(spec.getAlgorithm());
        // The size is in bytes and KeyGenerator takes bits: 16 bytes give a 128-bit key.
        generator.init(spec.getKeySize() * 8);
        byte[] iv = new byte[spec.getIvSize()];
        // A fresh random IV on every call; it travels with the key inside the RSA part.
        new SecureRandom().nextBytes(iv);
        SecretKeyData secret = new SecretKeyData(spec, generator.generateKey(), iv);

        Cipher cipher = Cipher.getInstance(spec.getTransformation());
        cipher.init(Cipher.ENCRYPT_MODE, secret.getKey(), new IvParameterSpec(secret.getIv()));
        // decrypt turns the bytes back into text with the same UTF-8 charset.
        byte[] data = cipher.doFinal(text.getBytes(CHARSET));

        byte[] keyBytes = secret.getKey().getEncoded();
        // The header is the key bytes followed by the IV, 16 + 16 = 32 bytes; decrypt splits it at
        // the key size.
        byte[] header = new byte[keyBytes.length + iv.length];
        System.arraycopy(keyBytes, 0, header, 0, keyBytes.length);
        System.arraycopy(iv, 0, header, keyBytes.length, iv.length);
        BigInteger value = LicenseKeyGenerator.bytesToBigInteger(header);
        // RSA recovers only values below the modulus, so a larger header could not be read back.
        if (value.compareTo(key.getModulus()) >= 0) {
            throw new InvalidKeyException("Failed to encrypt data: RSA modulus is too short.");
        }
        // Raised to the private exponent, so any holder of the matching public exponent can
        // recover the header.
        BigInteger encrypted = value.modPow(key.getPrivateExponent(), key.getModulus());

        String block = LicenseKeyGenerator.encodeKey(encrypted) + SEPARATOR + Base64.getEncoder().encodeToString(data);
        StringBuilder result = new StringBuilder();
        // Cuts the block into lines of 64 characters, each ending in '\n'; a 130-character block
        // gives lines of 64, 64 and 2.
        for (int i = 0; i < block.length(); i += LINE_LENGTH) {
            result.append(block, i, Math.min(block.length(), i + LINE_LENGTH)).append('\n');
        }
        return result.toString();
    }

    /**
     * Tries each public key in turn; the first that recovers a well-formed key and IV decrypts the
     * data. No matching key is an InvalidKeyException.
     */
    public String decrypt(String text, Set keys) throws IOException, InvalidKeyException, BadPaddingException,
            NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException {
        // Drops all white space, including the line breaks that encrypt adds, before the block is
        // parsed.
        String block = text.replaceAll("\\s", "");
        int separator = block.indexOf(SEPARATOR);
        // Without '@' the block cannot be split into its RSA part and its cipher part.
        if (separator < 0) {
            throw new IOException("Invalid registration data: encrypted block is malformed");
        }
        BigInteger encrypted = LicenseKeyGenerator.decodeKey(block.substring(0, separator));
        byte[] data;
        try {
            data = Base64.getDecoder().decode(block.substring(separator + 1));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid registration data: encrypted block is malformed", e);
        }

        for (Iterator i = keys.iterator(); i.hasNext();) {
            RsaKeyParams publicKey = (RsaKeyParams) i.next();
            // A value that is not below this modulus cannot come from this key, so the next key is
            // tried.
            if (encrypted.compareTo(publicKey.getModulus()) >= 0) {
                continue;
            }
            byte[] header = recoverHeader(encrypted.modPow(publicKey.getPublicExponent(), publicKey.getModulus()));
            // This key does not give a well-formed header, so the next key is tried.
            if (header == null) {
                continue;
            }
            byte[] keyBytes = new byte[spec.getKeySize()];
            byte[] iv = new byte[spec.getIvSize()];
            System.arraycopy(header, 0, keyBytes, 0, keyBytes.length);
            System.arraycopy(header, keyBytes.length, iv, 0, iv.length);
            SecretKeyData secret = new SecretKeyData(spec, keyBytes, iv);

            Cipher cipher = Cipher.getInstance(spec.getTransformation());
            try {
                cipher.init(Cipher.DECRYPT_MODE, secret.getKey(), new IvParameterSpec(secret.getIv()));
            } catch (InvalidAlgorithmParameterException e) {
                // Reported as a key problem, like every other key mismatch.
                throw new InvalidKeyException(e);
            }
            // A padding failure here throws BadPaddingException, and no further key is tried.
            return new String(cipher.doFinal(data), CHARSET);
        }
        throw new InvalidKeyException("Invalid registration data: no known key matches");
    }

    /**
     * The value must carry the 0x7f marker of bytesToBigInteger and exactly a key and an IV.
     */
    private byte[] recoverHeader(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // For the default spec the array must be 33 bytes: the 0x7f marker, 16 key bytes and 16 IV
        // bytes.
        if (bytes.length != 1 + spec.getKeySize() + spec.getIvSize() || bytes[0] != 0x7f) {
            return null;
        }
        return LicenseKeyGenerator.bigIntegerToBytes(value);
    }
}
