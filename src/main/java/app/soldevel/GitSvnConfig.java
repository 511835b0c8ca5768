/*
 * Persists this tool's settings in a git-style config file through JGit's Config and maps named
 * settings onto its keys. load() replaces the in-memory Config with the file's parsed text, and
 * save() writes the whole Config back. Every accessor reads or changes only the in-memory Config,
 * so load must run first and changes persist only after save. Settings live in the sections core
 * (sync options), detached (commit, state, remote, branch and revision), branch.<name> (tracking),
 * svn-remote-settings.<remote> and misc. setTracking, untrackBranch and removeBranch save
 * immediately, while getBranchRemote and getBranchTracks reload the file first.
 */
package app.soldevel;

import org.apache.commons.lang.StringEscapeUtils;
import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;
import app.repo.ops.FetchSettings;
import app.repo.ops.Notifier;
import app.repo.ops.ObjectRef;
import app.repo.ops.SyncStage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;

public class GitSvnConfig implements PropertyBag {
    private static final String SECTION_CORE = "core";
    private static final String SECTION_DETACHED = "detached";
    private final File configFile;
    /**
     * Null until load() runs, so any accessor called before then throws NullPointerException.
     */
    private Config config;

    public GitSvnConfig(File file, RepoContext repoContext) {
        this.configFile = file;
    }

    public String getFilePath() {
        return configFile.getAbsolutePath();
    }

    public Set getSections() {
        return config.getSections();
    }

    public void load() throws RepoException {
        // A new Config replaces the old one first, so values that were set but not saved are
        // discarded. If the file is missing, the Config stays empty and every getter returns its
        // default.
        config = new Config();
        FileReader reader = null;

        try {
            // The whole file is read into memory in 8192-char chunks before parsing, because
            // Config.fromText takes the full text.
            reader = new FileReader(configFile);
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, n);
            }
            String content = sb.toString();
            config.fromText(content);
        } catch (FileNotFoundException e) {
            // no config file found, leave empty config
        } catch (IOException e) {
            // Read failures and unparseable text both become RepoException, and config is then the
            // new Config created above rather than the earlier one.
            throw RepoException.wrap(e);
        } catch (ConfigInvalidException e) {
            throw RepoException.wrap(e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    public void save() throws RepoException {
        FileWriter writer = null;

        try {
            String content = config.toText();
            // The parent directory is created when it is absent, so the first save into a new
            // directory works.
            IoUtils.ensureDirectory(configFile.getParentFile());
            writer = new FileWriter(configFile);
            writer.write(content);
            // Closed explicitly so that a flush failure is raised as RepoException; the quiet
            // close in finally only covers earlier failures.
            writer.close();
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Getters delegate straight to the in-memory Config and return the given default when the key
     * is absent.
     */
    public int getInt(String section, String name, int defaultValue) {
        return config.getInt(section, name, defaultValue);
    }

    public int getSubsectionInt(String section, String subsection, String name, int defaultValue) {
        return config.getInt(section, subsection, name, defaultValue);
    }

    public long getSubsectionLong(String section, String subsection, String name, long defaultValue) {
        return config.getLong(section, subsection, name, defaultValue);
    }

    public boolean getBoolean(String section, String name, boolean defaultValue) {
        return config.getBoolean(section, name, defaultValue);
    }

    public boolean getSubsectionBoolean(String section, String subsection, String name, boolean defaultValue) {
        return config.getBoolean(section, subsection, name, defaultValue);
    }

    public String getString(String section, String subsection, String name) {
        return config.getString(section, subsection, name);
    }

    public Set getSubsections(String section) {
        return config.getSubsections(section);
    }

    public void setSubsectionInt(String section, String subsection, String name, int value) {
        config.setInt(section, subsection, name, value);
    }

    public void setSubsectionLong(String section, String subsection, String name, long value) {
        config.setLong(section, subsection, name, value);
    }

    public void setSubsectionBoolean(String section, String subsection, String name, boolean value) {
        config.setBoolean(section, subsection, name, value);
    }

    public void setSubsectionString(String section, String subsection, String name, String value) {
        config.setString(section, subsection, name, value);
    }

    public void unsetValue(String section, String subsection, String name) {
        config.unset(section, subsection, name);
    }

    public void unsetSection(String section, String subsection) {
        config.unsetSection(section, subsection);
    }

    public String toText() {
        return config.toText();
    }

    public void fromText(String content) throws ConfigInvalidException {
        config.fromText(content);
    }

    @Override
    public String toString() {
        return config.toString();
    }

    /**
     * Writes all six sync options into the core section of the in-memory Config; they persist only
     * after save.
     */
    public void saveSyncOptions(Notifier options) {
        setSubsectionBoolean(SECTION_CORE, null, "processExternals", options.isProcessExternals());
        setSubsectionBoolean(SECTION_CORE, null, "processIgnores", options.isProcessIgnores());
        setSubsectionBoolean(SECTION_CORE, null, "processEols", options.isProcessEols());
        setSubsectionBoolean(SECTION_CORE, null, "processTags", options.isProcessTags());
        setSubsectionBoolean(SECTION_CORE, null, "processOtherProperties", options.isProcessOtherProperties());
        setSubsectionInt(SECTION_CORE, null, "gitSvnAttributesThreshold", options.getSvnAttributesThreshold());
    }

    /**
     * Each core flag defaults to false when it is absent.
     */
    public boolean isProcessExternals() {
        return getSubsectionBoolean(SECTION_CORE, null, "processExternals", false);
    }

    public boolean isProcessIgnores() {
        return getSubsectionBoolean(SECTION_CORE, null, "processIgnores", false);
    }

    public Notifier getSyncOptions() {
        return new Notifier(
                isProcessExternals(),
                isProcessIgnores(),
                isProcessEols(),
                isProcessTags(),
                isProcessOtherProperties(),
                getSvnAttributesThreshold());
    }

    public boolean isProcessEols() {
        return getSubsectionBoolean(SECTION_CORE, null, "processEols", false);
    }

    public boolean isProcessTags() {
        return getSubsectionBoolean(SECTION_CORE, null, "processTags", false);
    }

    public boolean isProcessOtherProperties() {
        return getSubsectionBoolean(SECTION_CORE, null, "processOtherProperties", false);
    }

    public int getSvnAttributesThreshold() {
        // An absent threshold falls back to the value in Notifier.DEFAULT rather than to 0.
        return getSubsectionInt(SECTION_CORE, null, "gitSvnAttributesThreshold", Notifier.DEFAULT.getSvnAttributesThreshold());
    }

    /**
     * True whenever a detached section exists, whatever keys it holds; unsetDetached makes it
     * false again.
     */
    public boolean isDetached() {
        return getSections().contains(SECTION_DETACHED);
    }

    public void setDetachedCommit(ObjectRef commitId) {
        setSubsectionString(SECTION_DETACHED, null, "detachedCommit", commitId.toString());
    }

    public void setDetachedState(SyncStage stage) {
        setSubsectionString(SECTION_DETACHED, null, "detachedState", stage.toString());
    }

    public EntryKind getDetachedRemote() {
        String value = getString(SECTION_DETACHED, null, "detachedRemote");
        // A missing detachedRemote gives null instead of an EntryKind.
        return (value == null ? null : new EntryKind(value));
    }

    public long getDetachedRevision() {
        // -1 is returned when no detached revision is stored.
        return getSubsectionLong(SECTION_DETACHED, null, "detachedRevision", -1);
    }

    public SyncStage getDetachedState() {
        String value = getString(SECTION_DETACHED, null, "detachedState");
        // A missing detachedState gives null; any other value goes through SyncStage.fromName.
        return (value == null ? null : SyncStage.fromName(value));
    }

    public ObjectRef getDetachedCommit() throws ConfigException {
        String value = getString(SECTION_DETACHED, null, "detachedCommit");
        if (value == null) {
            return null;
        } else {
            // An unparseable stored value raises ConfigException; a missing one gives null.
            return ObjectRef.parse(value);
        }
    }

    public Collection getBranches() {
        // Each branch.<name> subsection becomes a BranchName built from that short name.
        Set subsections = getSubsections("branch");
        Collection branches = new ArrayList();
        for (Iterator i = subsections.iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            branches.add(BranchName.fromBranchName(name));
        }
        return branches;
    }

    public Set getSubsectionNames(String section, String subsection) {
        return config.getNames(section, subsection);
    }

    public long getMinimalRevision(EntryKind remote) {
        // Stored per remote under svn-remote-settings.<remote>; -1 when unset.
        return getSubsectionLong("svn-remote-settings", remote.toString(), "minimalRevision", -1);
    }

    public void setMinimalRevision(EntryKind remote, long revision) {
        setSubsectionLong("svn-remote-settings", remote.toString(), "minimalRevision", revision);
    }

    public void unsetDetached() {
        unsetSection("detached", null);
    }

    /**
     * Writes branch, remote and revision under detached; detachedCommit and detachedState are set
     * by their own setters.
     */
    public void setDetached(EntryKind remote, Branch info, long revision) {
        setSubsectionString("detached", null, "detachedBranch", info.toString());
        setSubsectionString("detached", null, "detachedRemote", remote.toString());
        setSubsectionLong("detached", null, "detachedRevision", revision);
    }

    public void writeDetachedTo(FetchSettings info) {
        // FetchSettings reads and writes its own keys in the detached section of this same Config,
        // so unsetDetached clears them together with the rest of that section.
        info.save(config, "detached", null);
    }

    public FetchSettings readDetachedFrom(FetchSettings info) throws ConfigException {
        info.load(config, "detached", null);
        return info;
    }

    public Branch getDetachedBranch(EntryKind remote) throws ConfigException {
        String branch = getString("detached", null, "detachedBranch");
        return Branch.parse(branch);
    }

    /**
     * With escaping on, quotes, backslashes and line breaks become Java escapes, so the whole text
     * fits on one line.
     */
    public String toTextMaybeEscaped(boolean escaped) {
        String configText = this.toString();
        return (escaped ? StringEscapeUtils.escapeJava(configText) : configText);
    }

    /**
     * Stores tracks as upstream.getName(), which getBranchTracks reads back with fromFullName,
     * keyed by the branch's short name, and then saves the file at once.
     */
    public void setTracking(BranchName ref, EntryKind remote, BranchName upstream) throws RepoException {
        String section = ref.getBranchName();
        setSubsectionString("branch", section, "tracks", upstream.getName());
        setSubsectionString("branch", section, "remote", remote.toString());
        save();
    }

    /**
     * Removes tracking from every branch subsection whose tracks value equals this ref's
     * getName(), as setTracking writes it, and then saves once.
     */
    public void untrackBranch(BranchName branchRef) throws RepoException {
        String refName = branchRef.getName();
        Set subsections = this.getSubsections("branch");
        Iterator i = subsections.iterator();

        while (i.hasNext()) {
            String subsection = (String) i.next();
            String tracks = this.getString("branch", subsection, "tracks");
            // The comparison is exact and case-sensitive, and a subsection with no tracks value
            // never matches because refName is the receiver.
            if (refName.equals(tracks)) {
                removeBranchSection(subsection);
            }
        }

        save();
    }

    public void removeBranch(BranchName branchRef) throws RepoException {
        // Unlike untrackBranch, this targets only the subsection named by the branch's own short
        // name.
        String subsection = branchRef.getBranchName();
        removeBranchSection(subsection);
        save();
    }

    public EntryKind getBranchRemote(BranchName branchRef) throws RepoException {
        // Reloads the file first, so values that were set in memory but not yet saved are
        // discarded and not seen here.
        load();
        String value = getString("branch", branchRef.getBranchName(), "remote");
        return (value == null ? null : new EntryKind(value));
    }

    public BranchName getBranchTracks(BranchName branchRef) throws RepoException {
        load();
        String upstream = getString("branch", branchRef.getBranchName(), "tracks");
        return (upstream == null ? null : BranchName.fromFullName(upstream));
    }

    public boolean isSnapshot(EntryKind remote) {
        // The snapshot flag is kept per remote and defaults to false.
        return getSubsectionBoolean("svn-remote-settings", remote.toString(), "snapshot", false);
    }

    public void setSnapshot(EntryKind remote, boolean snapshot) {
        setSubsectionBoolean("svn-remote-settings", remote.toString(), "snapshot", snapshot);
    }

    public String getProgramCreationVersion() {
        return getString("misc", null, "program-creation-version");
    }

    public void setProgramCreationVersion(String version) {
        setSubsectionString("misc", null, "program-creation-version", version);
    }

    /**
     * The format numbers default to 0 when no value has been written.
     */
    public int getSmartgitFormat() {
        return getSubsectionInt("misc", null, "smartgitFormat", 0);
    }

    public void setSmartgitFormat(int version) {
        setSubsectionInt("misc", null, "smartgitFormat", version);
    }

    public int getSubgitFormat() {
        return getSubsectionInt("misc", null, "subgitFormat", 0);
    }

    public void setSubgitFormat(int version) {
        setSubsectionInt("misc", null, "subgitFormat", version);
    }

    /**
     * Only tracks and remote are removed; the subsection itself is dropped only when no other keys
     * remain, so any extra branch settings survive.
     */
    private void removeBranchSection(String key) {
        unsetValue("branch", key, "tracks");
        unsetValue("branch", key, "remote");
        Set branchKeys = getSubsectionNames("branch", key);

        if (branchKeys == null || branchKeys.size() == 0) {
            unsetSection("branch", key);
        }
    }
}
