package org.tmatesoft.translator.license;

/**
 * The symmetric cipher that carries a registration's data; its key and IV travel RSA-encrypted in
 * front of the data.
 */
public enum CipherSpec {
    /**
     * A 16-byte (128-bit) AES key, and a 16-byte IV, which is one AES block for CBC.
     */
    DEFAULT("AES", "AES/CBC/PKCS5Padding", 16, 16);

    private final String algorithm;
    private final String transformation;
    private final int keySize;
    private final int ivSize;

    CipherSpec(String algorithm, String transformation, int keySize, int ivSize) {
        this.algorithm = algorithm;
        this.transformation = transformation;
        this.keySize = keySize;
        this.ivSize = ivSize;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * With padding the plain text may have any length; the cipher text is a whole number of
     * 16-byte blocks.
     */
    String getTransformation() {
        return transformation;
    }

    /**
     * In bytes.
     */
    int getKeySize() {
        return keySize;
    }

    /**
     * In bytes.
     */
    int getIvSize() {
        return ivSize;
    }
}
