/*
 * Parses Subversion credential options (username, password, private key and its passphrase, plus
 * the non-interactive and server-certificate trust flags) and exposes them through
 * CredentialsProvider. Option lookup is limited to the options of SubversionOptions.IMPORT.
 * finishParsing adds a cross-option rule on top of the base parsing.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnCredentialsOptions extends AbstractCommandOptions implements CredentialsProvider {

    public static final Option USERNAME_OPTION = Option.create("username", null, true, true);
    public static final Option PASSWORD_OPTION = Option.create("password", null, true, true);
    public static final Option NON_INTERACTIVE_OPTION = Option.create("non-interactive", null, false, true);
    public static final Option TRUST_SERVER_CERT_OPTION = Option.create("trust-server-cert", null, false, true);
    public static final Option PRIVATE_KEY_OPTION = Option.create("private-key", null, true, true);
    public static final Option PRIVATE_KEY_PASSPHRASE_OPTION = Option.create("private-key-passphrase", null, true, true);

    public SvnCredentialsOptions(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected Option findOption(String name, boolean visible) {
        return findOptionIn(name, visible, SubversionOptions.IMPORT.getOptions());
    }

    @Override
    protected void finishParsing() throws CommandException {
        super.finishParsing();

        // For example, trust-server-cert given alone fails with a CommandException, while
        // trust-server-cert together with non-interactive is accepted.
        if (isTrustServerCert() && !isNonInteractive()) {
            throw CommandException.create("Option %s requires %s", TRUST_SERVER_CERT_OPTION.getPrefixedName(), NON_INTERACTIVE_OPTION.getPrefixedName());
        }
    }

    public String getUsername() {
        return getValue(USERNAME_OPTION);
    }

    public String getPassword() {
        return getValue(PASSWORD_OPTION);
    }

    public boolean isNonInteractive() {
        return hasOption(NON_INTERACTIVE_OPTION);
    }

    public boolean isTrustServerCert() {
        return hasOption(TRUST_SERVER_CERT_OPTION);
    }

    /**
     * Returns null when the option is absent. Otherwise the path is kept as given, so a relative
     * path resolves against the working directory when the file is used.
     */
    public File getPrivateKeyFile() {
        final String path = getValue(PRIVATE_KEY_OPTION);
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public String getPrivateKeyPassphrase() {
        return getValue(PRIVATE_KEY_PASSPHRASE_OPTION);
    }
}
