/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A numbered error condition, using the numbering of the Subversion command-line tools (the
 * number after "E" in their messages), so codes parsed from their output match these constants.
 */
public class SVNErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Map<Integer, SVNErrorCode> CODES = new HashMap<Integer, SVNErrorCode>();

    private static final int BAD_CATEGORY = 125000;
    private static final int IO_CATEGORY = 135000;
    private static final int ENTRY_CATEGORY = 150000;
    private static final int FS_CATEGORY = 160000;
    private static final int RA_CATEGORY = 170000;
    private static final int RA_LOCAL_CATEGORY = 180000;
    private static final int MISC_CATEGORY = 200000;
    private static final int CL_CATEGORY = 205000;
    private static final int RA_SVN_CATEGORY = 210000;
    private static final int AUTHN_CATEGORY = 215000;
    private static final int AUTHZ_CATEGORY = 220000;

    public static final SVNErrorCode BAD_URL = new SVNErrorCode(BAD_CATEGORY + 2, "Bad URL passed to RA layer");
    public static final SVNErrorCode BAD_DATE = new SVNErrorCode(BAD_CATEGORY + 3, "Bogus date");
    public static final SVNErrorCode IO_ERROR = new SVNErrorCode(IO_CATEGORY + 5, "I/O error");
    public static final SVNErrorCode ENTRY_NOT_FOUND = new SVNErrorCode(ENTRY_CATEGORY, "Can't find an entry");
    public static final SVNErrorCode FS_NO_SUCH_REVISION = new SVNErrorCode(FS_CATEGORY + 6, "Invalid filesystem revision number");
    public static final SVNErrorCode FS_NOT_FOUND = new SVNErrorCode(FS_CATEGORY + 13, "Filesystem has no item");
    public static final SVNErrorCode FS_NOT_DIRECTORY = new SVNErrorCode(FS_CATEGORY + 16, "Name does not refer to a filesystem directory");
    public static final SVNErrorCode FS_ALREADY_EXISTS = new SVNErrorCode(FS_CATEGORY + 20, "Item already exists in filesystem");
    public static final SVNErrorCode FS_CONFLICT = new SVNErrorCode(FS_CATEGORY + 24, "Merge conflict during commit");
    public static final SVNErrorCode FS_TXN_OUT_OF_DATE = new SVNErrorCode(FS_CATEGORY + 28, "Transaction is out of date");
    public static final SVNErrorCode RA_ILLEGAL_URL = new SVNErrorCode(RA_CATEGORY, "Bad URL passed to RA layer");
    public static final SVNErrorCode RA_NOT_AUTHORIZED = new SVNErrorCode(RA_CATEGORY + 1, "Authorization failed");
    public static final SVNErrorCode RA_OUT_OF_DATE = new SVNErrorCode(RA_CATEGORY + 4, "Item is out of date");
    public static final SVNErrorCode RA_LOCAL_REPOS_OPEN_FAILED = new SVNErrorCode(RA_LOCAL_CATEGORY + 1, "Couldn't open a repository");
    public static final SVNErrorCode MALFORMED_FILE = new SVNErrorCode(MISC_CATEGORY + 2, "Malformed file");
    public static final SVNErrorCode EXTERNAL_PROGRAM = new SVNErrorCode(MISC_CATEGORY + 12, "Error calling external program");
    public static final SVNErrorCode CHECKSUM_MISMATCH = new SVNErrorCode(MISC_CATEGORY + 14, "Checksum mismatch");
    public static final SVNErrorCode MERGE_INFO_PARSE_ERROR = new SVNErrorCode(MISC_CATEGORY + 20, "Unable to parse mergeinfo");
    public static final SVNErrorCode CANCELLED = new SVNErrorCode(MISC_CATEGORY + 15, "The operation was interrupted");
    public static final SVNErrorCode CL_ARG_PARSING_ERROR = new SVNErrorCode(CL_CATEGORY, "Client error in parsing arguments");
    public static final SVNErrorCode CLIENT_INVALID_EXTERNALS_DESCRIPTION = new SVNErrorCode(195005, "Invalid externals description");
    public static final SVNErrorCode RA_SVN_IO_ERROR = new SVNErrorCode(RA_SVN_CATEGORY + 3, "Network read/write error");
    public static final SVNErrorCode RA_SVN_MALFORMED_DATA = new SVNErrorCode(RA_SVN_CATEGORY + 4, "Malformed network data");
    public static final SVNErrorCode AUTHN_CREDS_UNAVAILABLE = new SVNErrorCode(AUTHN_CATEGORY, "Credential data unavailable");
    public static final SVNErrorCode AUTHN_FAILED = new SVNErrorCode(AUTHN_CATEGORY + 4, "Authentication failed");
    public static final SVNErrorCode UNKNOWN = new SVNErrorCode(MISC_CATEGORY + 901, "Unknown error");

    private final int code;
    private final String description;

    private SVNErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
        synchronized (CODES) {
            if (!CODES.containsKey(code)) {
                CODES.put(code, this);
            }
        }
    }

    /**
     * The constant with this number; numbers without a constant get a code of their own that
     * compares equal by number.
     */
    public static SVNErrorCode getErrorCode(int code) {
        synchronized (CODES) {
            SVNErrorCode known = CODES.get(code);
            if (known != null) {
                return known;
            }
        }
        return new SVNErrorCode(code, "Error " + code);
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getCategory() {
        return (code / 5000) * 5000;
    }

    public boolean isAuthentication() {
        int category = getCategory();
        return category == AUTHN_CATEGORY || category == AUTHZ_CATEGORY || code == RA_NOT_AUTHORIZED.code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNErrorCode && ((SVNErrorCode) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return "E" + code + ": " + description;
    }

    private Object readResolve() {
        return getErrorCode(code);
    }
}
