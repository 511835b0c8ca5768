/*
 * Removes a registration key's entries from the local properties, from the system, user and
 * per-registration configurations, and from license records that hold this repository host.
 * execute loads the key, runs unregister, and deletes the temp directory. unregister first checks
 * every resolver and collects what to change. It then removes the key from the collected configs
 * and licenses, and last from the local properties. Finally it reports the key's end revision and
 * change count to the listener.
 */
package org.tmatesoft.translator.command;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.license.Registration;
import org.tmatesoft.translator.license.ReplicaResolver;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.Author;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class UnregisterCommand2 extends BaseCommandOptions {

    /**
     * Null until withListener sets it; when execute is used, loadRegistrationKey falls back to
     * ProgressListener.NONE so that unregister can call it without a check.
     */
    private ProgressListener listener;

    public UnregisterCommand2(AbstractRepository context) {
        super(context);
    }

    @Override
    protected UnregisterCommand2 self() {
        return this;
    }

    public ProgressListener getListener() {
        return listener;
    }

    public UnregisterCommand2 withListener(ProgressListener listener) {
        this.listener = listener;
        return self();
    }

    @Override
    protected UnregisterCommand2 loadRegistrationKey() throws TranslatorException {
        if (getListener() == null) {
            withListener(ProgressListener.NONE);
        }
        return (UnregisterCommand2) super.loadRegistrationKey();
    }

    public void execute() throws TranslatorException {
        // Must run before unregister, which reads the registration key and the listener set up
        // here.
        loadRegistrationKey();
        unregister();
        // Skipped if unregister throws, since there is no finally.
        deleteTempFile();
    }

    public void unregister() throws TranslatorException {
        if (!getContext().hasJournalFile()) {
            throw CommandException.createFormatted("%s is not yet installed at '%s'",
                ProductInfo.getInstance().getName(), getRepositoryRoot());
        }

        String id = getRegistrationKey().getLid();
        // A key without an id cannot be matched to any entry, so it is rejected before anything is
        // loaded.
        if (id == null) {
            throw ConfigurationException.createFormatted("Invalid registration key.");
        }

        RepositoryConfig2 local = getContext().loadProperties();

        Author host = local.getRootUrl();
        // The configured root URL is used when set; otherwise the context location is used.
        if (host == null) {
            host = getContext().getLocation();
        }

        // Both counts are read before removeEntry, so the listener gets the values the key had
        // before removal.
        int revision = local.getEndRevision(id);
        int total = local.getChangeCount(id);

        List resolvers = new ArrayList<ReplicaResolver>();
        // The resolvers go in this order: the system node, then the user node if present, then
        // each registration listed locally.
        resolvers.add(getSettings().loadConfiguration(getSettings().getSystemNodeInfo()));

        Registration extra = getSettings().getUserNodeInfo();
        if (extra != null) {
            resolvers.add(getSettings().loadConfiguration(extra));
        }

        List<Registration> list = local.getRegistrations();
        for (Registration r : list) {
            resolvers.add(getSettings().loadConfiguration(r));
        }

        List<RepositoryConfig2> configList = new ArrayList<RepositoryConfig2>();
        List<RepositoryLicense> licenseList = new ArrayList<RepositoryLicense>();

        // This loop only checks and collects. The removeEntry and clearRepository changes below start
        // only after every resolver has passed its checks, so one permission error stops them all.
        for (ReplicaResolver resolver : (List<ReplicaResolver>) resolvers) {
            RepositoryConfig2 config = resolver.loadRepository(host);
            config.load();
            // An invalid config is skipped, not treated as an error, while a valid one without
            // changes stops the run; the same holds for an invalid license for this host.
            if (config.isValid()) {
                if (config.hasChanges()) {
                    configList.add(config);
                } else {
                    throw permissionError();
                }
            }

            RepositoryLicense license = resolver.loadRegistration(id);
            license.load();
            if (license.hasRepository(host)) {
                if (license.isValid()) {
                    licenseList.add(license);
                } else {
                    throw permissionError();
                }
            }
        }

        for (RepositoryConfig2 config : configList) {
            config.removeEntry(id);
            config.save();
        }

        for (RepositoryLicense license : licenseList) {
            license.clearRepository(host);
            license.commit();
        }

        // The local entry is removed last, so if a remote save or commit throws, the local
        // properties still list the key.
        local.removeEntry(id);
        local.save();

        // The properties are loaded again after the save, and the returned value is discarded.
        getContext().loadProperties();
        getListener().onProgress(getRegistrationKey(), revision, total);
    }

    private void deleteTempFile() {
        try {
            // A failed delete is only logged, so execute still completes.
            SVNFileUtil.deleteFile(getPaths().getTempDir());
        } catch (SVNException e) {
            ErrorLog.getInstance().logException(e);
        }
    }
}
