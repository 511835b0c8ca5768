/*
 * Builds an RSA-style key pair from two random probable primes, saves and loads the exponents and
 * shared modulus as two-line text files, and converts big integers to and from a base-62 text form
 * using a fixed character table. Keys come from generateKeys or from loadKeys; until one of them
 * runs, the exponent and modulus getters return null. encrypt raises a value to the private
 * exponent and decrypt to the public one, and verify checks that the round trip gives the value
 * back. main generates keys, writes private.key and public.key, then reloads them into fresh
 * instances and round-trips 100 random values.
 */
package org.tmatesoft.translator.license;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class LicenseKeyGenerator {
    private static final String ENCODING = "UTF-8";
    /**
     * Digit table for encodeKey and decodeKey: a character's digit value is its index, so
     * reordering the table changes how every stored key file and encoded value decodes.
     */
    private static final char[] ALPHABET = {'1', 'X', 'D', 'R', 'b', 'h', 'u', '8', 'L', 'p', 'q', '2', 'C', 'F', 'T', 'n', 'j', 'i', '9', 'P', 'a', 'w', '3', 'V', 'G', 'Y', 'm', 'k', 'o', 'z', 's', 'e', '4', 'B', 'H', 'U', 'Q', 'x', 'd', 'r', '5', 'N', 'J', 'I', 'l', '0', 'A', 'W', 'c', 'f', 't', '6', 'M', 'K', 'O', 'Z', 'S', 'E', 'v', 'g', 'y', '7'};
    static final int ALPHABET_SIZE = ALPHABET.length;
    static final BigInteger BASE = BigInteger.valueOf(ALPHABET_SIZE);
    private static final int PRIME_BITS = 256;
    private static final int MODULUS_BITS = 2 * PRIME_BITS;

    /**
     * SHA1PRNG instance from the constructor; it feeds both prime generation and the random test
     * values.
     */
    private final Random random;
    // W
    private BigInteger privateExponent;
    // V
    private BigInteger publicExponent;

    private BigInteger modulus;

    public static char[] getAlphabet() {
        return ALPHABET;
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        // run tests
        LicenseKeyGenerator generator = new LicenseKeyGenerator();
        generator.generateKeys();
        File privateKeyFile = new File("private.key");
        File publicKeyFile = new File("public.key");
        generator.saveKeys(privateKeyFile, publicKeyFile);

        boolean allPassed = true;
        // Each round makes a new instance and reads both files, so the test exercises the saved
        // text form rather than the in-memory fields set by generateKeys.
        for (int i = 0; i < 100; i++) {
            LicenseKeyGenerator checker = new LicenseKeyGenerator();
            checker.loadKeys(privateKeyFile, publicKeyFile);

            printInline("Test #%s: ", i);

            BigInteger value = checker.randomBits();
            printEncoded(value);

            boolean ok = checker.verify(value);
            if (ok) {
                printLine(" OK");
            } else {
                printLine(" FAIL");
            }
            // One failing round makes the summary report failure, while the remaining rounds still
            // run.
            allPassed &= ok;
        }
        if (allPassed) {
            printLine("All tests passed");
        } else {
            printLine("Some tests failed");
        }
        printLine("Public key: %s", publicKeyFile.getAbsoluteFile());
        printLine("Private key: %s", privateKeyFile.getAbsoluteFile());
    }

    public static BigInteger bytesToBigInteger(byte[] bytes) {
        // leading 0x7f byte keeps the number positive and preserves leading zero bytes
        byte[] value = new byte[bytes.length + 1];
        value[0] = 0x7f;
        // For {0x00, 0x05} the array becomes {0x7f, 0x00, 0x05}, so the value is 0x7f0005 and the
        // leading zero survives.
        System.arraycopy(bytes, 0, value, 1, bytes.length);
        return new BigInteger(value);
    }

    public static byte[] bigIntegerToBytes(BigInteger value) {
        // This is the inverse of bytesToBigInteger: the 0x7f prefix has its top bit clear, so
        // toByteArray returns it as the first byte with no extra sign byte, and dropping that byte
        // restores the original array. It is only meaningful for values built by
        // bytesToBigInteger.
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, result, 0, result.length);
        return result;
    }

    public static BigInteger decodeKey(String value) throws IOException {
        BigInteger result = BigInteger.ZERO;
        // Reads the most significant digit first: for "XX" the result goes 0*62 + 1 = 1, then 1*62
        // + 1 = 63. An empty string gives zero, and any character outside the table throws an
        // IOException.
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            int index = -1;
            for (int k = 0; k < ALPHABET.length; k++) {
                if (ch == ALPHABET[k]) {
                    index = k;

                }
            }
            if (index < 0) {
                throw ioException("Invalid registration key");
            }
            result = result.multiply(BASE).add(BigInteger.valueOf(index));
        }
        return result;
    }

    public static String encodeKey(BigInteger value) {
        StringBuilder result = new StringBuilder();
        BigInteger n = value;
        // Produces the least significant digit first and inserts it at the front; the do-while
        // emits one digit for zero, so 0 encodes as "1", and 63 encodes as "XX" (63 mod 62 = 1,
        // then 1).
        do {
            BigInteger a = n.mod(BASE);
            n = n.divide(BASE);
            int index = a.intValue();
            result.insert(0, ALPHABET[index]);
        } while(!n.equals(BigInteger.ZERO));
        return result.toString();
    }

    private static void printInline(String format, Object... args) {
        System.out.print(String.format(format, args));
    }

    private static void printLine(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    private static void printEncoded(BigInteger value) {
        System.out.print(encodeKey(value));
    }

    private static void printEncodedLine(BigInteger value) {
        System.out.println(encodeKey(value));
    }

    private static IOException ioException(String format, Object... args) {
        return new IOException(String.format(format, args));
    }

    public LicenseKeyGenerator() throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when the platform lacks SHA1PRNG; the key fields stay
        // null until generateKeys or a load call fills them.
        random = SecureRandom.getInstance("SHA1PRNG");

        privateExponent = null;
        publicExponent = null;
        modulus = null;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    private void setPrivateExponent(BigInteger privateExponent) {
        this.privateExponent = privateExponent;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    private void setPublicExponent(BigInteger publicExponent) {
        this.publicExponent = publicExponent;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    private void setModulus(BigInteger modulus) {
        this.modulus = modulus;
    }

    private BigInteger randomBits() {
        // The result is uniform in [0, 2^512), which is always below a modulus made from two
        // 512-bit primes, so encrypt and decrypt operate below the modulus.
        return new BigInteger(MODULUS_BITS, random);
    }

    private BigInteger randomPrime() {
        // The constructor takes (bitLength, certainty, random), so this yields a 512-bit probable
        // prime (MODULUS_BITS = 2 * 256) with certainty parameter 256.
        return new BigInteger(MODULUS_BITS, PRIME_BITS, random);
    }

    public void generateKeys() {
        printLine("P = random():");
        BigInteger p = randomPrime();
        printEncodedLine(p);

        printLine("Q = random():");

        BigInteger q = randomPrime();
        printEncodedLine(q);

        printLine("MODULUS = P x Q:");
        // With two 512-bit primes, the modulus is 1023 or 1024 bits long.
        BigInteger modulus = p.multiply(q);
        printEncodedLine(modulus);

        printLine("PHI = (P - 1) x (Q - 1):");
        BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
        printEncodedLine(phi);

        printLine("V | V < PHI & gcd(V, PHI) == 1:");

        // Retries fresh probable primes until one is below PHI and coprime with it; that check
        // guarantees the modInverse call below succeeds.
        while (true) {
            BigInteger candidate = randomPrime();
            printInline("Trying ");
            printEncoded(candidate);
            if (!(candidate.compareTo(phi) < 0 && candidate.gcd(phi).equals(BigInteger.ONE))) {
                printLine("");
                continue;
            }
            printLine(" OK");

            printLine("V:");
            printEncodedLine(candidate);
            printLine("W = V modInverse PHI:");
            BigInteger inverse = candidate.modInverse(phi);
            printEncodedLine(inverse);

            // The fields are assigned only after both exponents are found, so the instance never
            // holds a half-built key.
            setModulus(modulus);
            setPrivateExponent(inverse);
            setPublicExponent(candidate);
            return;
        }
    }

    public boolean verify(BigInteger value) {
        // Signs with the private exponent and checks with the public one; the result is true when
        // value^(W*V) mod MODULUS equals value.
        return decrypt(encrypt(value)).equals(value);
    }

    private BigInteger encrypt(BigInteger value) {
        // A value that shares a factor with the modulus throws InternalError instead of returning;
        // this includes zero, whose gcd with the modulus is the modulus itself.
        if (!value.gcd(getModulus()).equals(BigInteger.ONE)) {
            throw new InternalError("Encryption due to arithmetic problems not possible.");
        }
        return value.modPow(getPrivateExponent(), getModulus());
    }

    private BigInteger decrypt(BigInteger value) {
        return value.modPow(getPublicExponent(), getModulus());
    }

    private BufferedReader openReader(File file) throws FileNotFoundException, UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }

    public void loadKeys(File privateKeyFile, File publicKeyFile) throws IOException {
        // Both loads set the modulus, so the one read from the public key file is kept; each
        // exponent comes from its own file.
        loadPrivateKey(privateKeyFile);
        loadPublicKey(publicKeyFile);
    }

    public void loadPrivateKey(File file) throws IOException {
        BufferedReader reader = openReader(file);
        try {
            String exponent = reader.readLine();
            String modulus = reader.readLine();
            // Key files hold the exponent on the first line and the modulus on the second, both in
            // the encodeKey form; a file with fewer than two lines throws an IOException.
            if (exponent == null || modulus == null) {
                throw ioException("Invalid key file '%s'", file);
            }
            setPrivateExponent(decodeKey(exponent));
            setModulus(decodeKey(modulus));
        } finally {
            reader.close();
        }
    }

    public void loadPublicKey(File file) throws IOException {
        BufferedReader reader = openReader(file);
        try {
            String exponent = reader.readLine();
            String modulus = reader.readLine();
            if (exponent == null || modulus == null) {
                throw ioException("Invalid key file '%s'", file);
            }
            setPublicExponent(decodeKey(exponent));
            setModulus(decodeKey(modulus));
        } finally {
            reader.close();
        }
    }

    public void saveKeys(File privateKeyFile, File publicKeyFile) throws IOException {
        // Call this after generateKeys or loadKeys so the exponents and the shared modulus are
        // set; both files get the same modulus line.
        writeKey(privateKeyFile, getPrivateExponent(), getModulus());
        writeKey(publicKeyFile, getPublicExponent(), getModulus());
    }

    private void writeKey(File file, BigInteger exponent, BigInteger modulus) throws IOException {
        // newLine writes the platform line separator, and readLine accepts LF, CR or CRLF, so
        // loadKeys reads these files back on any platform.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ENCODING));
        try {
            writer.write(encodeKey(exponent));
            writer.newLine();
            writer.write(encodeKey(modulus));
            writer.newLine();
        } finally {
            writer.close();
        }
    }
}
