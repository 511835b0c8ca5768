/*
 * Resolves the Subversion URL that hook code works with: a URL set in the repository config wins,
 * otherwise one is built from the repository directory, and any ConfigException raised while
 * building it is rethrown as TranslatorException.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import app.errors.ConfigException;
import app.repo.ops.SvnUrl;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class HookRepositoryUtil {

    public static SvnUrl resolveUrl(RepositoryConfig repositoryConfig, File repoDir) throws TranslatorException {
        // A null mapping selects the directory fallback.
        return resolveUrl(repositoryConfig.getAhMapping(), repoDir);
    }

    public static SvnUrl resolveUrl(SvnUrl svnUrl, File repoDir) throws TranslatorException {
        if (svnUrl != null) {
            return svnUrl;
        } else {
            try {
                return SvnUrl.fromFile(repoDir);
            } catch (ConfigException e) {
                throw TranslatorException.createFromCause(e);
            }
        }
    }

}
