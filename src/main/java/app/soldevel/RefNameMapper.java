/*
 * Converts between ref name strings and BranchLocator values; DEFAULT is a single GitSvnIdParser
 * shared by all users of the interface.
 */
package app.soldevel;

import app.errors.ConfigException;

public interface RefNameMapper {

    public static RefNameMapper DEFAULT = new GitSvnIdParser();

    public String shortName(String nameString);

    public BranchLocator parseRef(String nameString) throws ConfigException;

    public String formatRef(String nameString, BranchLocator branchLoc);

}
