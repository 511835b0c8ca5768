/*
 * Records the outcome of an installation as a small git-style config file with a single error
 * section, and reads it back. Reports start either from a thrown error, as a non-warning with a
 * formatted cause chain and a file, or from a plain message marked as a warning. save writes the
 * fields with JGit's FileBasedConfig and load rebuilds a report from the same keys. load applies
 * the same defaults as the constructor, so absent keys come back as git and svn enabled and
 * warning off.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

import app.soldevel.IoUtils;
import app.errors.RepoException;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.ConsoleReporter;

public class InstallationReport {

    private static final String SECTION_NAME = "error";

    private static final String KEY_FILE = "file";
    private static final String KEY_DATE = "date";
    private static final String KEY_GIT = "git";
    private static final String KEY_SVN = "svn";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_WARNING = "warning";

    /**
     * Builds a new formatter on every call, using the full date and time style of the default
     * locale; save and load both use it, so a date written under one locale may fail to parse
     * under another.
     */
    private static DateFormat getDateFormat() {
        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL);
    }

    private File file;
    private Date date;
    private String description;
    private boolean warning;

    private boolean gitEnabled;
    private boolean svnEnabled;

    /**
     * Describes an error: the description is the whole cause chain as the console reporter formats
     * it, and the date stays at construction time.
     */
    public static InstallationReport fromException(Throwable error, File file, boolean gitEnabled, boolean svnEnabled) {
        InstallationReport report = new InstallationReport();
        report.setFile(file);
        report.setDescription(ConsoleReporter.formatCauseChain(error));
        report.setGitEnabled(gitEnabled);
        report.setSvnEnabled(svnEnabled);
        report.setWarning(false);
        return report;
    }

    /**
     * Describes a warning from a ready message; unlike fromException it sets no file, so save
     * omits the file key.
     */
    public static InstallationReport create(String message, boolean gitEnabled, boolean svnEnabled) {
        InstallationReport report = new InstallationReport();
        report.setDescription(message);
        report.setGitEnabled(gitEnabled);
        report.setSvnEnabled(svnEnabled);
        report.setWarning(true);
        return report;
    }

    /**
     * Returns null when no report file exists, so callers can tell an absent report apart from a
     * failed read, which is rethrown as TranslatorException.
     */
    public static InstallationReport load(File file) throws TranslatorException {
        if (!file.isFile()) {
            return null;
        }
        FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);
        try {
            config.load();
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        } catch (ConfigInvalidException e) {
            throw TranslatorException.createFromCause(e);
        }
        InstallationReport report = new InstallationReport();
        String sectionFile = config.getString(SECTION_NAME, null, KEY_FILE);
        String sectionDate = config.getString(SECTION_NAME, null, KEY_DATE);
        String sectionDescription = config.getString(SECTION_NAME, null, KEY_DESCRIPTION);
        // Missing booleans fall back to the constructor's defaults: git and svn enabled, warning
        // off.
        boolean sectionGit = config.getBoolean(SECTION_NAME, null, KEY_GIT, true);
        boolean sectionSvn = config.getBoolean(SECTION_NAME, null, KEY_SVN, true);
        boolean sectionWarning = config.getBoolean(SECTION_NAME, null, KEY_WARNING, false);

        if (sectionFile != null) {
            report.setFile(new File(sectionFile));
        }
        report.setDescription(sectionDescription);
        // An unparseable date is ignored, leaving the constructor's current time in place rather
        // than failing the whole load.
        if (sectionDate != null) {
            try {
                report.setDate(getDateFormat().parse(sectionDate));
            } catch (ParseException e) {
                // keep the current date
            }
        }
        report.setGitEnabled(sectionGit);
        report.setSvnEnabled(sectionSvn);
        report.setWarning(sectionWarning);

        return report;
    }

    public InstallationReport() {
        setDate(new Date());
        setGitEnabled(true);
        setSvnEnabled(true);
        setWarning(false);
    }

    public File getFile() {
        return file;
    }

    public Date getDate() {
        return date;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public String getDescription() {
        return description;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isGitEnabled() {
        return gitEnabled;
    }

    public boolean isSvnEnabled() {
        return svnEnabled;
    }

    public void setGitEnabled(boolean gitEnabled) {
        this.gitEnabled = gitEnabled;
    }

    public void setSvnEnabled(boolean svnEnabled) {
        this.svnEnabled = svnEnabled;
    }

    /**
     * Returns false instead of throwing when the parent directory cannot be created or the write
     * fails; both failures are logged first.
     */
    public boolean save(File file) {
        try {
            IoUtils.ensureDirectory(file.getParentFile());
        } catch (RepoException e) {
            ErrorLog.getInstance().logException(e);
            return false;
        }

        FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);

        if (getFile() != null) {
            // Separators are normalised to forward slashes, so where the separator is a backslash,
            // C:\a\b is stored as C:/a/b; load passes the stored string straight to File.
            config.setString(SECTION_NAME, null, KEY_FILE, getFile().getAbsolutePath().replace(File.separatorChar, '/'));
        }
        if (getDate() != null) {
            config.setString(SECTION_NAME, null, KEY_DATE, getDateFormat().format(getDate()));
        }
        if (getDescription() != null) {
            config.setString(SECTION_NAME, null, KEY_DESCRIPTION, getDescription());
        }
        config.setBoolean(SECTION_NAME, null, KEY_GIT, isGitEnabled());
        config.setBoolean(SECTION_NAME, null, KEY_SVN, isSvnEnabled());
        // The warning key is written only when true, because load already treats its absence as
        // false.
        if (isWarning()) {
            config.setBoolean(SECTION_NAME, null, KEY_WARNING, true);
        }

        try {
            config.save();
            return true;
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
            return false;
        }
    }

    /**
     * Omits the file part when no file is set; a null description prints as 'null'.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ErrorReport[");
        if (file != null) {
            builder.append("file=").append(file).append(", ");
        }
        builder.append("description='").append(description).append('\'');
        builder.append(", warning=").append(warning);
        builder.append(", git enabled=").append(gitEnabled);
        builder.append(", svn enabled=").append(svnEnabled);
        builder.append(']');
        return builder.toString();
    }

}
