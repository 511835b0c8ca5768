package org.tmatesoft.translator.util;

/**
 * User and group names that own a file or run the process.
 */
public class FileOwner {

    private final String user;
    private final String group;

    /**
     * Both names are stored exactly as given, with no checks or defaults.
     */
    public FileOwner(String user, String group) {
        this.user = user;
        this.group = group;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

}
