/*
 * Bundles a cipher specification, a secret key and an initialization vector. When given raw bytes,
 * it builds the key using the algorithm name that the CipherSpec supplies.
 */
package org.tmatesoft.translator.license;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class SecretKeyData {
    private final CipherSpec algorithm;
    private final SecretKey key;
    private final byte[] iv;

    SecretKeyData(CipherSpec algorithm, SecretKey key, byte[] iv) {
        this.algorithm = algorithm;
        this.key = key;
        this.iv = iv;
    }

    public SecretKeyData(CipherSpec algorithm, byte[] keyBytes, byte[] iv) {
        this.algorithm = algorithm;
        // algorithm must be assigned first because createKey reads it through getAlgorithm.
        this.key = createKey(keyBytes);
        this.iv = iv;
    }

    private SecretKey createKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, getAlgorithm().getAlgorithm());
    }

    CipherSpec getAlgorithm() {
        return algorithm;
    }

    SecretKey getKey() {
        return key;
    }

    byte[] getIv() {
        return iv;
    }
}
