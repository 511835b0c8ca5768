package org.tmatesoft.translator.util;

import java.io.File;

/**
 * Raised by a hook when the repository's error report closes the side the hook serves. It carries
 * the repository and the report so that the hook can print the report's message.
 */
public class ErrorReportException extends TranslatorException {
    private final File file;
    private final InstallationReport report;

    public ErrorReportException(File file, InstallationReport report) {
        // The description goes in as an argument to a fixed "%s" pattern, so a '%' inside it is
        // printed as is and not read as a format.
        super("%s", report.getDescription());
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
