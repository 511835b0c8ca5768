/*
 * Finds the configuration for a location by trying two layouts in turn. A missing path or a
 * symlink goes straight to the repository layout with no validation, and an existing non-directory
 * is an error. For a directory, the repository layout is accepted when its config file exists, or
 * when its db dir and a 'format' file beside it exist. Failing that, SubgitLayout is accepted when
 * its config file exists.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import lombok.SneakyThrows;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.install.SubgitLayout;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLocator {

    @SneakyThrows
    public static Configuration locate(File location) {
        if (!location.exists() || SVNFileUtil.isSymlink(location)) {
            return org.tmatesoft.translator.repository.RepositoryLocator.forPath(location);
        }
        if (!location.isDirectory()) {
            throw TranslatorException.createFormatted("'%s' is not a directory.", location);
        }
        TranslatorException fstResult = null;
        Configuration result = null;
        try {
            result = org.tmatesoft.translator.repository.RepositoryLocator.forPath(location);
            File svnConfigFile = result.getConfigFile();
            File gitDir = result.getDbDir();
            File gitFormat = new File(gitDir.getParentFile(), "format");
            // && binds tighter than ||, so this is: config file exists, or both the db dir and
            // format exist.
            boolean isValidLocation =  svnConfigFile.exists() || gitDir.exists() && gitFormat.exists();
            if (isValidLocation) {
                return result;
            }
        } catch (TranslatorException e) {
            fstResult = e;
        }
        result = SubgitLayout.forPath(location);
        File svnConfigFile = result.getConfigFile();
        boolean isValidLocation =  svnConfigFile.exists();
        if (isValidLocation) {
            return result;
        }
        // An exception from the first layout is thrown in place of the generic
        // missing-configuration error.
        if (fstResult != null) {
            throw fstResult;
        }
        throw ConfigurationException.createFormatted("'%s' is not a valid configured location; %s configuration file is missing.", location, ProductInfo.getInstance().getName());
    }


}
