package org.tmatesoft.translator.license;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Set;

/**
 * One RSA key in the form LicenseKeyGenerator makes: a modulus with the public exponent, and for
 * the private side the private exponent. Data raised to the private exponent is recovered with
 * the public one.
 * <p>
 * The vendor's keys are not part of these sources: SUPPORTED_KEYS and LEGACY_KEYS are empty and
 * KEY_V21 is absent, so no registration key and no encrypted registration data verifies until
 * the vendor's public keys are put here.
 */
public class RsaKeyParams {
    /** Public keys that registration key files are checked against. */
    public static final Set SUPPORTED_KEYS = Collections.EMPTY_SET;
    /** Public keys that encrypted registration data is read with. */
    public static final Set LEGACY_KEYS = Collections.EMPTY_SET;
    /** The key that encrypted registration data is written with. */
    public static final RsaKeyParams KEY_V21 = null;

    private final BigInteger modulus;
    private final BigInteger publicExponent;
    private final BigInteger privateExponent;

    /**
     * privateExponent may be null for a key with only the public side;
     * RegistrationKeyCodec.encrypt refuses such a key.
     */
    public RsaKeyParams(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
    }

    /**
     * A value to be raised with this key must be below the modulus.
     */
    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }
}
