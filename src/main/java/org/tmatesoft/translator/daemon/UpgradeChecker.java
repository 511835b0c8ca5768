/*
 * A Runnable that looks up the latest available product version using the given version file and
 * only logs the result.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.ProductInfo;

public class UpgradeChecker implements Runnable {

    private final File versionFile;

    /**
     * The same file is handed to findLatest on every run.
     */
    public UpgradeChecker(File versionFile) {
        this.versionFile = versionFile;
    }

    @Override
    public void run() {
        fetchLatestVersion();
    }

    /**
     * Fetches with true, while post-receive fetches with false.
     */
    protected void fetchLatestVersion() {
        ErrorLog.getInstance().logInfo("Fetching information on the latest available version.");
        ProductInfo version = ProductInfo.getInstance().findLatest(versionFile, true);
        ErrorLog.getInstance().logFormatted("Latest version is: %s.", version);
    }

}
