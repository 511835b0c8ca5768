/*
 * Wraps a failed installation step as an exception whose message is the report's description,
 * keeping both the report and the related file for callers that catch it.
 */
package org.tmatesoft.translator.util;

import java.io.File;

public class InstallationException extends TranslatorException {

    private final File file;
    private final InstallationReport report;

    public InstallationException(File file, InstallationReport report) {
        super(report.getDescription());
        this.file = file;
        this.report = report;
    }

    public File getFile() {
        return file;
    }

    public InstallationReport getReport() {
        return report;
    }

}
