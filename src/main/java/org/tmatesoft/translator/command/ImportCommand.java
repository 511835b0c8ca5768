package org.tmatesoft.translator.command;

import app.soldevel.ae;
import app.repo.ops.ah;
import a.a.a.a.c.g;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.log.ErrorLog;
import org.tmatesoft.translator.process.AbstractOptionsCommand;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Options for importing from Subversion: one repository path, plus an optional URL, revision
 * floor, layout paths and author mapping.
 */
public class ImportCommand extends AbstractOptionsCommand implements CredentialsProvider {

    /**
     * The minimal revision and SVN URL use the four-argument form of CommandOption.of, like
     * shelves; the others use three.
     */
    public static final CommandOption MINIMAL_REVISION = CommandOption.of("minimal-revision", null, true, true);
    public static final CommandOption SVN_URL = CommandOption.of("svn-url", null, true, true);
    public static final CommandOption DEFAULT_DOMAIN = CommandOption.of("default-domain", null, true);
    public static final CommandOption AUTHORS_FILE = CommandOption.of("authors-file", null, true);
    public static final CommandOption TRUNK = CommandOption.of("trunk", "T", true);
    public static final CommandOption BRANCHES = CommandOption.of("branches", "b", true);
    public static final CommandOption TAGS = CommandOption.of("tags", "t", true);
    public static final CommandOption SHELVES = CommandOption.of("shelves", null, true, false);

    public ImportCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected CommandOption createOption(String name, boolean shortOption) {
        return defineOption(name, shortOption, ImportSpec.SPEC.asOption());
    }

    @Override
    protected void validate() throws CommandException {
        if (getArguments().isEmpty()) {
            throw CommandException.commandError("Subversion repository path is not specified.");
        }
        if (getArguments().size() != 1) {
            throw CommandException.commandError("More than one path specified.");
        }
        // Parsed here so that a bad minimal revision is rejected during validation rather than
        // when first read.
        parseMinimalRevision();
    }

    public File getRepositoryPath() {
        List paths = getArguments();
        ae.a(paths.size() == 1);
        final String spec = (String) paths.get(0);
        return new File(spec);
    }

    /**
     * Returns -1 when the option is absent or invalid; an invalid value is also logged. Zero is
     * accepted.
     */
    public long getMinimalRevision() {
        try {
            return  parseMinimalRevision();
        } catch (CommandException e) {
            ErrorLog.getInstance().log(e);
            return -1;
        }
    }

    /**
     * Returns null when the option is absent or unparseable; parse failures are logged instead of
     * thrown.
     */
    public ah getSvnUrl() {
        try {
            return parseSvnUrl();
        } catch (CommandException e) {
            ErrorLog.getInstance().log(e);
            return null;
        }
    }

    public String getDefaultDomain() {
        return getOptionValue(DEFAULT_DOMAIN);
    }

    public File getAuthorsFile() {
        String path = getOptionValue(AUTHORS_FILE);
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public String getTrunk() {
        return getOptionValue(TRUNK);
    }

    public String getBranches() {
        return getOptionValue(BRANCHES);
    }

    public String getTags() {
        return getOptionValue(TAGS);
    }

    public String getShelves() {
        return getOptionValue(SHELVES);
    }

    private long parseMinimalRevision() throws CommandException {
        String revisionValue = getOptionValue(MINIMAL_REVISION);
        if (revisionValue != null) {
            try {
                long revision = Long.parseLong(revisionValue);
                // Zero passes this check even though the message says "positive", so the real rule
                // is non-negative.
                if (revision < 0) {
                    throw CommandException.commandError("Minimal revision must be a positive number.");
                }
                return revision;
            } catch (NumberFormatException e) {
                // The out-of-range error thrown just above is a CommandException, not a
                // NumberFormatException, so it passes through this catch unchanged.
                throw CommandException.commandError("Invalid minimal revision specified: " + e.getMessage());
            }
        }
        return -1;
    }

    private ah parseSvnUrl() throws CommandException {
        String svnUrl = getOptionValue(SVN_URL);
        if (svnUrl != null) {
            try {
                return ah.b(svnUrl);
            } catch (g e) {
                throw CommandException.commandError("Unable to parse SVN URL '%s'", svnUrl);
            }
        }
        return null;
    }

}
