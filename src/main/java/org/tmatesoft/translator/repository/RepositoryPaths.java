/*
 * Holds one translated location: its URL, a path relative to the owning repository's root
 * directory and the TranslationRoot it was built from. The path getters turn platform separators
 * into '/', mapping an empty value to "/" for the svn path and to "." for the git path; the
 * remaining getters forward to the TranslationRoot.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.sync.TranslationRoot;

public class RepositoryPaths {

    private final String repoUrlPath;
    private final String relativePath;

    private final TranslationRoot pathSource;

    final SvnRepository owner;

    RepositoryPaths(SvnRepository engine, String url, String path, TranslationRoot source) {
        owner = engine;
        repoUrlPath = url;
        relativePath = path;
        pathSource = source;
    }

    public String getName() {
        return repoUrlPath;
    }

    public String getSvnPath() {
        return normalizeSvnPath(pathSource.getRoot());
    }

    private String normalizeSvnPath(String path) {
        if (path.length() == 0) {
            return "/";
        }
        return path.replace(File.separatorChar, '/');
    }

    public String getGitPath() {
        return normalizeGitPath(relativePath);
    }

    /**
     * The relative path is resolved against the owner's root directory; an empty path yields that
     * root itself.
     */
    public File getFile() {
        return new File(owner.getRootDirectory(), relativePath);
    }

    /**
     * Returns the source's trunk value; the following getters likewise return its branches,
     * shelves and tags values.
     */
    public String getBranchName() {
        return pathSource.getTrunk();
    }

    public String getRefName() {
        return pathSource.getBranches();
    }

    public String getRemoteName() {
        return pathSource.getShelves();
    }

    public String getUrl() {
        return pathSource.getTags();
    }

    private String normalizeGitPath(String path) {
        if (path.length() == 0) {
            return ".";
        }
        return path.replace(File.separatorChar, '/');
    }

}
