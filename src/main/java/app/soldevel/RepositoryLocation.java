/*
 * Describes a repository reached through a local directory: the path is resolved against a base
 * directory, turned into an SvnUrl, and optionally extended by the url string. The head URL and
 * the root URL are the same object, and the location never reports itself as remote.
 */
package app.soldevel;

import app.repo.ops.SvnUrl;
import app.errors.ConfigException;
import app.errors.RepoException;

import java.io.File;
import java.io.IOException;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class RepositoryLocation implements ConfigEntry {
    private final SvnUrl repository;
    private final String path;
    private final String url;

    /**
     * For path "repo" and url "trunk", the directory repo under baseDir is canonicalized, turned
     * into a URL, and "trunk" is appended.
     */
    public static RepositoryLocation open(File baseDir, String path, String url) throws RepoException {
        File repositoryDir = resolveFile(baseDir, path);
        SvnUrl repository = SvnUrl.fromFile(repositoryDir);
        repository = resolveSubPath(repository, url);
        return new RepositoryLocation(repository, path, url);
    }

    /**
     * A null subPath leaves the base URL unchanged.
     */
    private static SvnUrl resolveSubPath(SvnUrl base, String subPath) throws ConfigException {
        if (subPath == null) {
            return base;
        } else {
            return base.appendPath(subPath);
        }
    }

    private RepositoryLocation(SvnUrl repository, String path, String url) {
        this.repository = repository;
        this.path = path;
        this.url = url;
    }

    public SvnUrl getHeadUrl() {
        return this.repository;
    }

    /**
     * The root is the head URL itself, including any appended url part.
     */
    public SvnUrl getRootUrl() {
        return this.getHeadUrl();
    }

    public boolean isRemote() {
        return false;
    }

    public String getPathString() {
        return this.path;
    }

    /**
     * Returns the url argument as it was given, not the resolved SvnUrl.
     */
    public String getUrlString() {
        return this.url;
    }

    // Relative paths are resolved against the base directory
    private static File resolveFile(File baseDir, String path) throws RepoException {
        // Absolute paths are used as given, while relative ones are also canonicalized, which
        // resolves ".." and symbolic links.
        if (SVNPathUtil.isAbsolute(path)) {
            return new File(path);
        } else {
            try {
                File file = new File(baseDir, path);
                return file.getCanonicalFile();
            } catch (IOException e) {
                throw RepoException.wrap(e);
            }
        }
    }

    private static SvnUrl repositoryOf(File directory) throws ConfigException {
        return SvnUrl.fromFile(directory);
    }
}
