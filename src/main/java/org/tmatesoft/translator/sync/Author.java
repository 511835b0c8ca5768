/*
 * Turns a repository identifier into a value object holding a 40-character hex id. fromUuid hashes
 * the text "UUID:" plus the given string with SHA-1 and keeps the hex name of the digest. fromId
 * accepts a string only when JGit already sees it as a valid object id. Equality, hash code and
 * string form come from that id alone, so two authors made from the same UUID compare equal.
 */
package org.tmatesoft.translator.sync;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.util.TranslatorException;

public class Author {

    private static final String SHA1_ALGORITHM = "SHA-1";

    public static Author fromUuid(String id) throws TranslatorException {
        // The prefix makes the hash differ from a hash of the bare UUID string.
        id = "UUID:" + id;
        byte[] input;
        try {
            input = id.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            input = id.getBytes();
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(SHA1_ALGORITHM);
        } catch (NoSuchAlgorithmException nsae) {
            // A missing SHA-1 provider surfaces as a TranslatorException instead of the checked
            // NoSuchAlgorithmException.
            throw TranslatorException.createFromCause(nsae);
        }

        digest.update(input);
        ObjectId objectId;
        objectId = ObjectId.fromRaw(digest.digest());
        return new Author(objectId.name());
    }

    public static Author fromId(String id) throws TranslatorException {
        // No hashing happens here: the id is stored as given once it passes the object-id check.
        if (!ObjectId.isId(id)) {
            throw TranslatorException.createFormatted("Invalid repository id '%s'", id);
        }
        return new Author(id);
    }

    private final String id;

    private Author(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Author author = (Author) o;
        return id.equals(author.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }

}
