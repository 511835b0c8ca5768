/*
 * Parses the arguments of a command that imports one Subversion repository path, looking options
 * up in the configure command's option set. Besides the path, it exposes the minimal revision, SVN
 * URL, default domain, authors file, and the trunk, branches, tags and shelves values.
 * finishParsing enforces the single path and validates the minimal revision, so later getters can
 * rely on both. The SVN URL is parsed only when getSvnUrl is called.
 */
package org.tmatesoft.translator.command;

import app.soldevel.Check;
import app.repo.ops.SvnUrl;
import app.errors.ConfigException;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class ImportCommand extends OptionParser implements CredentialsProvider {

    /**
     * The minimal revision and SVN URL use the four-argument form of Option.of, like
     * shelves; the others use three.
     */
    public static final Option MINIMAL_REVISION = Option.create("minimal-revision", null, true, true);
    public static final Option SVN_URL = Option.create("svn-url", null, true, true);
    public static final Option DEFAULT_DOMAIN = Option.create("default-domain", null, true);
    public static final Option AUTHORS_FILE = Option.create("authors-file", null, true);
    public static final Option TRUNK = Option.create("trunk", "T", true);
    public static final Option BRANCHES = Option.create("branches", "b", true);
    public static final Option TAGS = Option.create("tags", "t", true);
    public static final Option SHELVES = Option.create("shelves", null, true, false);

    public ImportCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    /**
     * Names are resolved against ConfigureCommand.CONFIGURE's options, so this command shares that
     * option set.
     */
    @Override
    protected Option findOption(String name, boolean shortOption) {
        return findOptionIn(name, shortOption, ConfigureCommand.CONFIGURE.getOptions());
    }

    /**
     * parseMinimalRevision is called only so a bad value fails during parsing; its result is
     * discarded.
     */
    @Override
    protected void finishParsing() throws CommandException {
        if (getUnknownArgs().isEmpty()) {
            throw CommandException.create("Subversion repository path is not specified.");
        }
        if (getUnknownArgs().size() != 1) {
            throw CommandException.create("More than one path specified.");
        }
        parseMinimalRevision();
    }

    /**
     * Relies on finishParsing having left exactly one positional argument.
     */
    public File getRepositoryPath() {
        List paths = getUnknownArgs();
        Check.check(paths.size() == 1);
        final String spec = (String) paths.get(0);
        return new File(spec);
    }

    /**
     * Parses the option again on each call. -1 means the option is absent, and an invalid value is
     * logged and also gives -1.
     */
    public long getMinimalRevision() {
        try {
            return  parseMinimalRevision();
        } catch (CommandException e) {
            ErrorLog.getInstance().logException(e);
            return -1;
        }
    }

    /**
     * Returns null both when the option is absent and when it fails to parse; the parse error is
     * logged.
     */
    public SvnUrl getSvnUrl() {
        try {
            return parseSvnUrl();
        } catch (CommandException e) {
            ErrorLog.getInstance().logException(e);
            return null;
        }
    }

    public String getDefaultDomain() {
        return getValue(DEFAULT_DOMAIN);
    }

    /**
     * The value is used as given, so a relative path resolves against the working directory.
     */
    public File getAuthorsFile() {
        String path = getValue(AUTHORS_FILE);
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public String getTrunk() {
        return getValue(TRUNK);
    }

    public String getBranches() {
        return getValue(BRANCHES);
    }

    public String getTags() {
        return getValue(TAGS);
    }

    public String getShelves() {
        return getValue(SHELVES);
    }

    /**
     * Example: "42" gives 42, "-3" fails the below-zero check, "abc" fails with the
     * NumberFormatException message, and an absent option gives -1.
     */
    private long parseMinimalRevision() throws CommandException {
        String revisionValue = getValue(MINIMAL_REVISION);
        if (revisionValue != null) {
            try {
                long revision = Long.parseLong(revisionValue);
                if (revision < 0) {
                    throw CommandException.create("Minimal revision must be a positive number.");
                }
                return revision;
            } catch (NumberFormatException e) {
                throw CommandException.create("Invalid minimal revision specified: " + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * A ConfigException from SvnUrl.parseEncoded is turned into a CommandException that names the
     * raw value.
     */
    private SvnUrl parseSvnUrl() throws CommandException {
        String svnUrl = getValue(SVN_URL);
        if (svnUrl != null) {
            try {
                return SvnUrl.parseEncoded(svnUrl);
            } catch (ConfigException e) {
                throw CommandException.create("Unable to parse SVN URL '%s'", svnUrl);
            }
        }
        return null;
    }

}
