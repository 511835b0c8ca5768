/*
 * Models a registration key file made of plain "key: value" lines and '#' comments, followed by an
 * encoded block that decrypts to more key-value entries. Reading splits a file into the public
 * entries list and the decrypted trailingEntries list; getters search these lists, and setters
 * first remove every entry with the same key from both. The CS value is a SHA-1 over the
 * non-comment public entries only, while LID mixes all entries with random bytes and a timestamp.
 * withNewChecksum and save produce a key, and load checks one through isValid before handing it
 * out.
 */
package org.tmatesoft.translator.license;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseRequest {
    public static final long TRIAL_DAYS = 90L;
    public static final long GRACE_DAYS = 5L;

    private static final String CHARSET = "UTF-8";
    private static final String DIGEST_ALGORITHM = "SHA-1";
    /**
     * The locale is fixed so the written date text does not depend on the JVM default locale.
     */
    static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Verifies against every key in RsaKeyParams.SUPPORTED_KEYS. A missing or unreadable file
     * throws, but a key that parses and then fails the CS, LID or trial RID check gives null.
     */
    public static LicenseRequest load(File file) throws LicenseException {
        return loadVerified(file, RsaKeyParams.SUPPORTED_KEYS);
    }

    /**
     * Reading is kept apart from checking so a caller can pass its own key set. A request that
     * parses but fails isValid is discarded as null.
     */
    static LicenseRequest loadVerified(File file, Set keys) throws LicenseException {
        LicenseRequest request = readFile(file, keys);

        if (!request.isValid()) {
            return null;
        }

        return request;
    }

    /**
     * Reads without validating. The readable part fills entries, and the encoded block, when
     * present and decryptable, fills trailingEntries.
     */
    static LicenseRequest readFile(File file, Set keys) throws LicenseException {
        // Existence and readability are checked up front, so these cases give a specific message
        // instead of an I/O error from opening the stream.
        if (!file.isFile()) {
            throw LicenseException.fromFormat("Registration key file '%s' does not exist", file);
        }

        if (!file.canRead()) {
            throw LicenseException.fromFormat("Not enough permissions to read a registration key at '%s'", file);
        }

        LicenseRequest request = new LicenseRequest();

        InputStream is = null;
        Reader reader = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            // Keys are read as UTF-8 regardless of platform encoding, matching the charset used by
            // save and by the digests.
            reader = new InputStreamReader(is, CHARSET);
        } catch (IOException e) {
            throw LicenseException.wrap(e);
        }

        try {
            request.readEntries(reader, keys);
        } finally {
            // Closing errors are only logged, so they cannot hide a LicenseException thrown by
            // readEntries. The reader is closed before the stream beneath it.
            try {
                reader.close();
            } catch (IOException e) {
                Logger2.getInstance().error(e, e.getMessage());
            }

            try {
                is.close();
            } catch (IOException e) {
                Logger2.getInstance().error(e, e.getMessage());
            }
        }

        return request;
    }


    private static final String KEY_VALUE_SEPARATOR = ":";
    private static final String COMMENT_PREFIX = "#";

    /**
     * Stored by addInt for any negative count.
     */
    private static final String UNLIMITED = "unlimited";

    private static final String SECTION_MARKER = "###";

    private static final String NAME_KEY = "Name";
    private static final String PURCHASE_ID_KEY = "Purchase ID";
    private static final String EMAIL_KEY = "Email";
    private static final String ADDRESS_KEY = "Address";
    private static final String SUPPORTED_VERSIONS_KEY = "Supported versions";
    private static final String COMMITTERS_PER_REPO_KEY = "Committers per repository";
    private static final String COMMITTERS_KEY = "Committers";
    private static final String REPOSITORIES_KEY = "Repositories";
    private static final String FREE_UPGRADES_KEY = "Free upgrades until";
    private static final String EXPIRATION_KEY = "Expiration date";
    private static final String RID_KEY = "RID";
    private static final String CS_KEY = "CS";
    private static final String LID_KEY = "LID";
    private static final String TRIAL_KEY = "Trial";

    /**
     * Entries from the readable part of the file in file order, including comments and
     * unrecognized lines. Only these feed the CS checksum.
     */
    private final List entries = new ArrayList();
    /**
     * Entries carried inside the encrypted block, such as RID, CS, LID and Trial. They are written
     * out only in encrypted form.
     */
    private final List trailingEntries = new ArrayList();

    /**
     * Builds a fresh list with public entries first, so findEntry prefers a public entry over a
     * trailing one with the same key.
     */
    private List allEntries() {
        List<LicenseEntry> allEntries = new ArrayList<LicenseEntry>(entries.size() + trailingEntries.size());
        allEntries.addAll(entries);
        allEntries.addAll(trailingEntries);
        return allEntries;
    }

    private LicenseEntry findEntry(String key) {
        return (LicenseEntry) findIn(key, allEntries());
    }

    /**
     * Searches only the encrypted part. A RID, CS, LID or Trial line placed in the readable text
     * is therefore ignored by their getters and by isValid.
     */
    private LicenseEntry findTrailingEntry(String key) {
        return (LicenseEntry) findIn(key, trailingEntries);
    }

    /**
     * Returns the first match in list order, or null when nothing matches.
     */
    private LicenseEntry findIn(String key, List list) {
        for (Iterator i = list.iterator(); i.hasNext();) {
            LicenseEntry entry = (LicenseEntry) i.next();

            if (entry.keyMatches(key)) {
                return entry;
            }
        }

        return null;
    }

    private String getValue(String key) {
        LicenseEntry entry = findEntry(key);
        return entry == null ? null : entry.getValue();
    }

    private Date getDate(String key) throws LicenseException {
        LicenseEntry entry = findEntry(key);
        return entry == null ? null : entry.getDateValue();
    }

    /**
     * A missing entry gives -1. Parsing a present value is left to LicenseEntry.getIntValue.
     */
    private int getInt(String key) throws LicenseException {
        LicenseEntry entry = findEntry(key);
        return entry == null ? -1 : entry.getIntValue().intValue();
    }

    /**
     * Negative counts are stored as the word unlimited. For example, -1 stores unlimited while 5
     * stores "5".
     */
    private void addInt(String key, int value) {
        addEntry(key, value < 0 ? UNLIMITED : String.valueOf(value));
    }

    private void addEntry(String key, String value) {
        entries.add(new LicenseEntry(key, value));
    }

    private void addTrailingEntry(String key, String value) {
        trailingEntries.add(new LicenseEntry(key, value));
    }

    private void addDate(String key, Date value) {
        addEntry(key, DATE_FORMAT.format(value));
    }

    /**
     * Removes every match from both lists, so each setter replaces a key wherever it was read from
     * and leaves no duplicates.
     */
    private void removeEntries(String key) {
        for (Iterator i = entries.iterator(); i.hasNext();) {
            LicenseEntry commentEntry = (LicenseEntry) i.next();
            if (commentEntry.keyMatches(key)) {
                i.remove();
            }
        }

        for (Iterator i = trailingEntries.iterator(); i.hasNext();) {
            LicenseEntry commentEntry = (LicenseEntry) i.next();
            if (commentEntry.keyMatches(key)) {
                i.remove();
            }
        }
    }

    public String getName() {
        return getValue(NAME_KEY);
    }

    /**
     * A null name only removes the entry, after which getName() returns null. The other string
     * setters follow the same pattern.
     */
    public void setName(String name) {
        removeEntries(NAME_KEY);
        if (name != null) {
            addEntry(NAME_KEY, name);
        }
    }

    public String getPurchaseId() {
        return getValue(PURCHASE_ID_KEY);
    }

    /**
     * Builds an optional "<code>-" prefix from the purchase type, then a body. For
     * FREE_AUTO_GENERATED the body is the upper-cased digest of the Email entry, so the same entry
     * always gives the same ID; otherwise it is three random digits followed by the current
     * millisecond time. The result replaces any existing Purchase ID.
     */
    public void generatePurchaseId(SourceType purchaseType) throws LicenseException {
        String purchaseId = null;
        StringBuilder purchaseIdBuilder = new StringBuilder();
        // A null type, or a type with an empty code, gets no prefix. A null type also takes the
        // random branch below.
        if (purchaseType != null && !"".equals(purchaseType.getCode())) {
            purchaseIdBuilder.append(purchaseType.getCode())
                    .append('-');
        }

        if (purchaseType == SourceType.FREE_AUTO_GENERATED) {
            // Throws when there is no Email entry. The digest covers only that entry's text.
            purchaseId = computeEmailChecksum().toUpperCase();
            purchaseIdBuilder.append(purchaseId);
        } else {
            Random random = new Random();
            purchaseIdBuilder.append(random.nextInt(10))
                    .append(random.nextInt(10))
                    .append(random.nextInt(10));
            purchaseId = String.valueOf(System.currentTimeMillis());
            // Drops the leading digit when the string is longer than two characters. For example,
            // random digits 4, 0, 7 and time 1234567890123 give the body 407234567890123.
            if (purchaseId.length() > 2) {
                purchaseId = purchaseId.substring(1);
            }
            purchaseIdBuilder.append(purchaseId);
        }
        setPurchaseId(purchaseIdBuilder.toString());
    }

    public void setPurchaseId(String purchaseId) {
        removeEntries(PURCHASE_ID_KEY);
        if (purchaseId != null) {
            addEntry(PURCHASE_ID_KEY, purchaseId);
        }
    }

    /**
     * A request without a Purchase ID is UNKNOWN. Otherwise SourceType.fromKey derives the type
     * from the ID text, where generatePurchaseId places the type code first.
     */
    public SourceType getPurchaseType() {
        String purchaseId = getPurchaseId();
        if (purchaseId == null) {
            return SourceType.UNKNOWN;
        }
        return SourceType.fromKey(purchaseId);
    }

    public String getEmail() {
        return getValue(EMAIL_KEY);
    }

    public void setEmail(String email) {
        removeEntries(EMAIL_KEY);
        if (email != null) {
            addEntry(EMAIL_KEY, email);
        }
    }

    public String getAddress() {
        return getValue(ADDRESS_KEY);
    }

    public void setAddress(String address) {
        removeEntries(ADDRESS_KEY);
        if (address != null) {
            addEntry(ADDRESS_KEY, address);
        }
    }

    /**
     * An absent entry means no version restriction, so ALL_VERSIONS is returned rather than null.
     */
    public Location getSupportedVersions() {

        String versions = getValue(SUPPORTED_VERSIONS_KEY);

        return versions == null ? Location.ALL_VERSIONS : Location.parse(versions);
    }

    public void setSupportedVersions(Location versions) {
        removeEntries(SUPPORTED_VERSIONS_KEY);
        if (versions != null) {
            addEntry(SUPPORTED_VERSIONS_KEY, versions.toString());
        }
    }

    public int getCommitters() throws LicenseException {
        return getInt(COMMITTERS_KEY);
    }

    /**
     * Any earlier count is removed first, so repeated calls leave a single entry.
     */
    public void setCommitters(int value) {
        removeEntries(COMMITTERS_KEY);
        addInt(COMMITTERS_KEY, value);
    }

    public int getCommittersPerRepository() throws LicenseException {
        return getInt(COMMITTERS_PER_REPO_KEY);
    }

    public void setCommittersPerRepository(int value) {
        removeEntries(COMMITTERS_PER_REPO_KEY);
        addInt(COMMITTERS_PER_REPO_KEY, value);
    }

    public int getRepositories() throws LicenseException {
        return getInt(REPOSITORIES_KEY);
    }

    public void setRepositories(int value) {
        removeEntries(REPOSITORIES_KEY);
        addInt(REPOSITORIES_KEY, value);
    }

    public Date getFreeUpgradesUntil() throws LicenseException {
        return getDate(FREE_UPGRADES_KEY);
    }

    public void setFreeUpgradesUntil(Date value) {
        removeEntries(FREE_UPGRADES_KEY);
        addDate(FREE_UPGRADES_KEY, value);
    }

    public Date getExpirationDate() throws LicenseException {
        return getDate(EXPIRATION_KEY);
    }

    public void setExpirationDate(Date value) {
        removeEntries(EXPIRATION_KEY);
        addDate(EXPIRATION_KEY, value);
    }

    public String getRid() {
        LicenseEntry rid = findTrailingEntry(RID_KEY);
        return rid == null ? null : rid.getValue();
    }

    /**
     * Unlike the public setters, this always stores RID in the encrypted part. A null rid is still
     * added as an entry rather than skipped.
     */
    public void setRid(String rid) {
        removeEntries(RID_KEY);
        addTrailingEntry(RID_KEY, rid);
    }

    /**
     * LID and CS have no setters. They are written only by withNewChecksum or read from a file.
     */
    public String getLid() {
        LicenseEntry lid = findTrailingEntry(LID_KEY);
        return lid == null ? null : lid.getValue();
    }

    public String getChecksum() {
        LicenseEntry checksum = findTrailingEntry(CS_KEY);
        return checksum == null ? null : checksum.getValue();
    }

    /**
     * false removes the entry instead of storing "false", and isTrial treats an absent entry as
     * false.
     */
    public void setTrial(boolean trial) {
        removeEntries(TRIAL_KEY);
        if (trial) {
            addTrailingEntry(TRIAL_KEY, String.valueOf(trial));
        }
    }

    /**
     * Compares case-insensitively with "true", so "TRUE" counts as trial and any other value does
     * not.
     */
    public boolean isTrial() {
        LicenseEntry entry = findTrailingEntry(TRIAL_KEY);
        if (entry == null) {
            return false;
        }

        return Boolean.TRUE.toString().equalsIgnoreCase(entry.getValue());
    }

    /**
     * Produces a new request that shares the same LicenseEntry objects. Public entries after the
     * first separator move to the encrypted part, and every separator entry is dropped. Old CS and
     * LID are removed before hashing so they do not feed the new values. This object itself is
     * left unchanged.
     */
    public LicenseRequest withNewChecksum() throws LicenseException {
        boolean repositorySection = false;

        LicenseRequest result = new LicenseRequest();

        for (Iterator i = entries.iterator(); i.hasNext();) {
            LicenseEntry entry = (LicenseEntry) i.next();

            // For example, public Name, separator, Committers with trailing RID yield public Name
            // and trailing Committers, RID, then the new CS and LID.
            if (entry.isSeparator()) {
                repositorySection = true;
                continue;
            }

            if (repositorySection) {
                result.trailingEntries.add(entry);
            } else {
                result.entries.add(entry);
            }
        }

        for (Iterator i = trailingEntries.iterator(); i.hasNext();) {
            LicenseEntry entry = (LicenseEntry) i.next();
            result.trailingEntries.add(entry);
        }

        // recompute checksum
        result.removeEntries(CS_KEY);
        result.removeEntries(LID_KEY);

        // Both values are computed before either is added, so LID does not include the new CS. CS
        // hashes only result.entries and ignores the trailing list.
        String cs = result.computeChecksum();
        String lid = result.generateLid();

        result.addTrailingEntry(CS_KEY, cs);
        result.addTrailingEntry(LID_KEY, lid);

        return result;
    }

    /**
     * Checks run in order: CS present, CS equal to a fresh digest of the public entries, LID
     * present, and a RID for trial keys. The first failure returns false; each failure is logged
     * except the missing trial RID.
     */
    boolean isValid() throws LicenseException {
        LicenseEntry cs = findTrailingEntry(CS_KEY);

        if (cs == null) {
            Logger2.getInstance().error(null, "Invalid registration key: 'Checksum' entry is missing");
            return false;
        }

        // Any edit to a non-comment public line changes this digest, while comment lines are
        // excluded from it.
        String recalculatedCS = computeChecksum();
        if (!recalculatedCS.equals(cs.getValue())) {
            Logger2.getInstance().error(null, "Invalid registration key: checksum mismatch");
            return false;
        }

        if (findTrailingEntry(LID_KEY) == null) {
            Logger2.getInstance().error(null, "Invalid registration key: 'License Identifier' entry is missing");
            return false;
        }

        if (isTrial()) {
            // trial license must have a registry id (RID)
            String rid = getRid();
            if (rid == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Hashes only the public entries, so this checksum does not depend on anything in the
     * encrypted part.
     */
    private String computeChecksum() throws LicenseException {
        MessageDigest digest = newDigest();
        updateDigest(digest, entries);
        return digestToString(digest);
    }

    private String computeEmailChecksum() throws LicenseException {
        MessageDigest digest = newDigest();
        LicenseEntry email = findEntry(EMAIL_KEY);
        if (email == null) {
            throw LicenseException.fromMessage("Invalid registration key: missing 'Email' entry");
        }
        updateDigest(digest, Collections.singletonList(email));
        return digestToString(digest);
    }


    /**
     * LID is not reproducible. Besides all non-comment entries it hashes 16 random bytes and
     * System.nanoTime, so two calls on the same request give different values.
     */
    private String generateLid() throws LicenseException {
        MessageDigest digest = newDigest();
        updateDigest(digest, entries);
        updateDigest(digest, trailingEntries);

        Random random = newRandom();

        final int digestSize = 16;
        byte[] randomViaDigest = new byte[digestSize];

        random.nextBytes(randomViaDigest);
        digest.update(randomViaDigest);
        long nano = System.nanoTime();

        // The eight bytes of nanoTime go in from most to least significant. For example,
        // 0x0102030405060708 feeds 01, 02 and so on up to 08.
        digest.update((byte) ((nano >>> 56) & 0xFFL));
        digest.update((byte) ((nano >>> 48) & 0xFFL));
        digest.update((byte) ((nano >>> 40) & 0xFFL));
        digest.update((byte) ((nano >>> 32) & 0xFFL));
        digest.update((byte) ((nano >>> 24) & 0xFFL));
        digest.update((byte) ((nano >>> 16) & 0xFFL));
        digest.update((byte) ((nano >>> 8) & 0xFFL));
        digest.update((byte) (nano & 0xFFL));

        return digestToString(digest);
    }

    private Random newRandom() {
        return new Random();
    }

    /**
     * Feeds non-comment entries back to back as the UTF-8 bytes of their toString text, with no
     * delimiter. The digest therefore depends on both their order and their text form.
     */
    private void updateDigest(MessageDigest digest, List list) throws LicenseException {
        for (Iterator i = list.iterator(); i.hasNext();) {
            LicenseEntry entry = (LicenseEntry) i.next();
            if (entry.isComment()) {
                continue;
            }

            try {
                digest.update(entry.toString().getBytes(CHARSET));
            } catch (UnsupportedEncodingException e) {
                throw LicenseException.wrap(e);
            }
        }
    }

    /**
     * digest() finishes and resets the digest. The 20 SHA-1 bytes are turned into text by
     * Logger2.toHex, and isValid compares that text exactly.
     */
    private String digestToString(MessageDigest digest) {
        byte[] dig = digest.digest();
        return Logger2.toHex(dig);
    }

    private MessageDigest newDigest() throws LicenseException {
        try {
            return MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw LicenseException.wrap(e);
        }
    }

    /**
     * If the readable part holds no encoded lines, trailingEntries stays empty and isValid later
     * fails on the missing CS. A decryption that returns null has the same effect.
     */
    private void readEntries(Reader reader, Set keys) throws LicenseException {
        // readLines fills entries and returns the concatenated encoded block.
        String licenseStr = readLines(reader, entries);

        if (licenseStr.length() == 0) {
            return;
        }

        String repositoryData = decrypt(licenseStr, keys);
        if (repositoryData != null) {
            Reader stringReader = new StringReader(repositoryData);
            try {
                readLines(stringReader, trailingEntries);
            } finally {
                try {
                    stringReader.close();
                } catch (IOException e) {
                    Logger2.getInstance().error(e, e.getMessage());
                }
            }
        }
    }

    /**
     * Classifies each trimmed, non-blank line. '#' lines become key-less entries, and other lines
     * either join the encoded block or become key-less entries.
     */
    private static String readLines(Reader reader, List list) throws LicenseException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder stringBuffer = new StringBuilder();

        for ( ; ; ) {
            String line = null;

            try {
                line = bufferedReader.readLine();
            } catch (IOException e) {
                throw LicenseException.wrap(e);
            }

            if (line == null) {
                break;
            }

            line = line.trim();

            if (line.length() == 0) {
                continue;
            }

            if (line.startsWith(COMMENT_PREFIX)) {
                list.add(new LicenseEntry(null, line));
                continue;
            }

            // The colon test comes first, so a line containing a colon is never treated as encoded
            // data.
            int separatorIndex = line.indexOf(KEY_VALUE_SEPARATOR);

            // Encoded lines are joined without line breaks, so the block may be wrapped at any
            // width.
            if (separatorIndex < 0) {
                // we have something other than key:value pair
                if (isPlainValue(line)) {
                    // part of the encoded registration data
                    stringBuffer.append(line);
                } else {
                    // we have something we cannot recognize,
                    // keep it as an entry without a key
                    list.add(new LicenseEntry(null, line));
                }
                continue;
            }

            // Splits at the first colon only, so "Address: a:b" gives key Address and value "a:b".
            String key = line.substring(0, separatorIndex)
                    .trim();
            String value = line.substring(separatorIndex + 1)
                    .trim();

            list.add(new LicenseEntry(key, value));
        }

        // Returns an empty string when no encoded lines were seen.
        return stringBuffer.toString()
                .trim();
    }

    /**
     * True only when every character is '@', a codec special character or a character of the key
     * generator alphabet. Blank lines never reach this check.
     */
    private static boolean isPlainValue(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            boolean recognized = false;

            if (c == '@') {
                recognized = true;
            }

            for (int j = 0; j < RegistrationKeyCodec.SPECIAL_CHARS.length; j++) {
                if (c == RegistrationKeyCodec.SPECIAL_CHARS[j]) {
                    recognized = true;
                    break;
                }
            }

            char[] alphabet = LicenseKeyGenerator.getAlphabet();
            for (int j = 0; j < alphabet.length; j++) {
                if (c == alphabet[j]) {
                    recognized = true;
                    break;
                }
            }

            if (!recognized) {
                return false;
            }
        }

        return true;
    }


    /**
     * A wrong key or corrupted data is logged and gives null, so the key reads as having no
     * encrypted part. A missing algorithm or padding in the JVM instead aborts with a
     * LicenseException.
     */
    private String decrypt(String data, Set keys) throws LicenseException {
        RegistrationKeyCodec utils = RegistrationKeyCodec.forDecryption();

        try {
            return utils.decrypt(data, keys);
        } catch (IOException e) {
            Logger2.getInstance().error(e, e.getMessage());
        } catch (InvalidKeyException e) {
            Logger2.getInstance().error(e, e.getMessage());
        } catch (BadPaddingException e) {
            Logger2.getInstance().error(e, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger2.getInstance().error(e, e.getMessage());
            throw LicenseException.wrapWithMessage(e, "Failed to read a registration key: try to use newer version of JVM or contact us at support@vendor.example");
        } catch (IllegalBlockSizeException e) {
            Logger2.getInstance().error(e, e.getMessage());
        } catch (NoSuchPaddingException e) {
            Logger2.getInstance().error(e, e.getMessage());
            throw LicenseException.wrapWithMessage(e, "Failed to read a registration key: try to use newer version of JVM or contact us at support@vendor.example");
        }
        return null;
    }

    /**
     * Writes to "<name>.tmp" in the same directory, then deletes the target and renames the
     * temporary file into place. Failures of that delete or rename are only logged, so save
     * returns normally even if the target was not replaced.
     */
    public void save(File file, RsaKeyParams keyParams) throws LicenseException {
        File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");

        OutputStream os = null;
        Writer writer = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            writer = new OutputStreamWriter(os, CHARSET);

            write(writer, keyParams);
        } catch (IOException e) {
            // An I/O failure removes the partial temporary file before rethrowing.
            if (!tmpFile.delete()) {
                Logger2.getInstance().error(null, "Failed to delete tmp file '%s'", tmpFile);
            }
            throw LicenseException.wrap(e);
        } finally {
            // writer is closed before os, and either may be null when opening failed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger2.getInstance().error(e, e.getMessage());
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger2.getInstance().error(e, e.getMessage());
                }
            }
        }

        // The old file is removed first because File.renameTo may not succeed when the destination
        // already exists on some platforms.
        if (file.exists() && !file.delete()) {
            Logger2.getInstance().error(null, "Failed to delete a registration key file '%s'", file);
        }

        boolean renamed = tmpFile.renameTo(file);

        if (!renamed) {
            Logger2.getInstance().error(null, "Failed to rename tmp file to a registration key file", renamed);
        }
    }

    /**
     * Output order matches what readFile expects: readable entries first, then the encrypted block
     * built from the trailing entries.
     */
    public void write(Writer writer, RsaKeyParams keyParams) throws LicenseException {
        writeEntries(writer, entries);
        writeEncrypted(writer, keyParams);
    }

    /**
     * A line break precedes each encrypted line and one more follows the last. For example,
     * "AB\nCD" is written as a break, AB, a break, CD and a final break, leaving a blank line
     * after the readable entries.
     */
    private void writeEncrypted(Writer writer, RsaKeyParams keyParams) throws LicenseException {
        String encrypted = encrypt(keyParams);

        BufferedReader bufferedReader = new BufferedReader(new StringReader(encrypted));
        BufferedWriter bufferedWriter = new BufferedWriter(writer);

        // A write error is kept and flushing is still attempted. A flush failure replaces any
        // earlier error.
        IOException error = null;
        try {
            for ( ; ; ) {
                String line = bufferedReader.readLine();
                bufferedWriter.newLine();

                if (line == null) {
                    break;
                }

                bufferedWriter.write(line);
            }
        } catch (IOException e) {
            error = e;
        } finally {
            try {
                bufferedWriter.flush();
            } catch (IOException e) {
                error = e;
            }
        }

        if (error != null) {
            throw LicenseException.wrap(error);
        }
    }

    /**
     * Requires a private exponent. The trailing entries are serialized in the same line format as
     * the readable part and then encrypted with CipherSpec.DEFAULT.
     */
    private String encrypt(RsaKeyParams keyParams) throws LicenseException {
        if (keyParams == null || keyParams.getPrivateExponent() == null) {
            throw LicenseException.fromMessage("Failed to encrypt data: private key is missing.");
        }

        StringWriter wr = new StringWriter();
        try {
            writeEntries(wr, trailingEntries);
        } finally {
            try {
                wr.close();
            } catch (IOException e) {
                Logger2.getInstance().error(e, e.getMessage());

            }
        }


        String repositorySectionString = wr.getBuffer().toString();

        RegistrationKeyCodec utils = RegistrationKeyCodec.forEncryption(keyParams, CipherSpec.DEFAULT);

        String encrypted = null;
        try {
            encrypted = utils.encrypt(repositorySectionString);
        } catch (IOException e) {
            throw LicenseException.wrapWithMessage(e, "Failed to encrypt registration data");
        } catch (GeneralSecurityException e) {
            throw LicenseException.wrapWithMessage(e, "Failed to encrypt registration data");
        }
        return encrypted;
    }

    /**
     * Flushes after every entry because this BufferedWriter wrapper is never closed. That keeps
     * the caller's writer open for the encrypted block that follows.
     */
    private void writeEntries(Writer writer, List entries) throws LicenseException {
        BufferedWriter bufferedWriter = new BufferedWriter(writer);
        for (Iterator i = entries.iterator(); i.hasNext();) {
            LicenseEntry entry = (LicenseEntry) i.next();

            try {
                bufferedWriter.write(entry.toString());
                // Uses the platform line separator, falling back to \n. readLines accepts either
                // form, since BufferedReader splits on \n, \r or \r\n.
                bufferedWriter.write(System.getProperty("line.separator", "\n"));
                bufferedWriter.flush();
            } catch (IOException e) {
                throw LicenseException.wrap(e);
            }
        }
    }


    /**
     * Order-sensitive over both lists, consistent with equals.
     */
    @Override
    public int hashCode() {
        int result;
        result = entries.hashCode();
        result = 31 * result + trailingEntries.hashCode();
        return result;
    }

    /**
     * Equal only when both lists hold equal entries in the same order, with comments counted too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LicenseRequest licenseRequest = (LicenseRequest) o;

        if (!trailingEntries.equals(licenseRequest.trailingEntries)) return false;
        if (!entries.equals(licenseRequest.entries)) return false;

        return true;
    }

    @Override
    public String toString() {
        return "License " + entries + "; " + trailingEntries;
    }
}
