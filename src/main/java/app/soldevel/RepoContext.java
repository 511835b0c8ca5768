/*
 * Holds a JGit repository together with the SVN-bridge configuration loaded for it, and gives
 * callers one place to read and write objects, resolve refs, match SVN URLs to remotes and set up
 * a fresh repository. Instances come from the static factories, which pick the work-tree or bare
 * layout and build the repository before the private constructor loads configuration. Most
 * instance methods first call ensureInitialized, which rebuilds the git config wrapper, the state
 * file, the path codec and the remote layout whenever one of the first three is null.
 * releaseResources closes the repository and clears those cached objects; reopen, flush and close
 * are built on it. The static fields are shared by every instance, ref-name bookkeeping goes
 * through the lazily built tag registry, and SVN URL providers are consulted in list order.
 */
package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;
import app.repo.ops.FileSystemOps;
import app.repo.ops.MetadataStorage;
import app.repo.ops.Notifier;
import app.repo.ops.ObjectRef;
import app.repo.ops.ProxySettings;
import app.repo.ops.RefNames;
import app.repo.ops.SvnUrl;
import app.svn.pathencoding.ContentEncoder;
import app.svn.pathencoding.PercentPathCodec;
import app.errors.ConfigException;
import app.errors.RepoException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.StringUtils;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class RepoContext {

    /**
     * Taken from sun.jnu.encoding, falling back to file.encoding; it is null if neither property
     * is set. initRepository uses it as the pathname encoding when no encoding is given and the
     * options do not prefer UTF-8.
     */
    public static final String systemEncoding;
    public static final ISVNCanceller canceller = new NoOpCanceller();

    /**
     * Worked out once at class load. It sets the default nativeFileSystem flag, the line
     * separator, the core.eol value and whether autocrlf can be switched on.
     */
    private static final boolean onWindows;
    /**
     * Shared by all instances; initRepository writes it into the state file through
     * setProgramCreationVersion.
     */
    public static String pathPrefix = "?";
    public static int retryCount = 0;
    public static int bufferSize = 0;
    private static boolean readOnly = false;

    /**
     * Searched in order, and the first match wins. The constructor adds the two defaults before
     * any addProvider call can run, so added providers are always tried after them.
     */
    private final List providers;

    /**
     * Not final because initRepository swaps in the bare-repository layout when it creates a bare
     * repository.
     */
    private RefName workingCopy;

    private final FileSystemOps options;

    /**
     * open records whether the repository still has to be closed; releaseResources closes it only
     * while this is true, then clears it.
     */
    private boolean open, filemodeSupported;

    private GitConfigWrapper svnConfig;

    private final ProxySettings settings;

    private RemoteConfigs svnLayout;

    private GitSvnConfig svnState;

    private ContentEncoder svnUrlMapper;

    private MetadataStorage revisionIndex;

    private ObjectLookup refRegistry;

    private RefResolver tagRegistry;

    private final RepoAccess objectCache;

    private final boolean nativeFileSystem;

    /**
     * close() sets this to null; getRepository then fails its non-null check, and a second close()
     * returns at once.
     */
    private Repository repository;

    static {
        // sun.jnu.encoding is the encoding the JVM uses for file names, so it is tried before the
        // general file.encoding.
        String enc = System.getProperty("sun.jnu.encoding");
        if (enc == null) {
            enc = System.getProperty("file.encoding");
        }
        systemEncoding = enc;

        final String osName = System.getProperty("os.name");
        // The OS name is lower-cased before a substring search, so for example "Windows 10" gives
        // true and "Linux" gives false.
        onWindows = (osName != null && StringUtils.toLowerCase(osName).indexOf("windows") != -1);
    }

    public static void setPathPrefix(final String prefix) {
        pathPrefix = prefix;
    }

    public static void setRetryCount(final int count) {
        retryCount = count;
    }

    public static void setBufferSize(final int size) {
        bufferSize = size;
    }

    /**
     * The native-file-system flag defaults to true on every platform except Windows.
     */
    public static RepoContext openWorkingCopy(final File workDir, final ProxySettings settings, final FileSystemOps options) throws RepoException {
        return openWorkingCopyWithMode(workDir, settings, options, !onWindows);
    }

    public static RepoContext openWorkingCopyWithMode(final File workDir, final ProxySettings settings, final FileSystemOps options, final boolean nativeFileSystem) throws RepoException {
        // The work-tree layout is tried first. Only when it is not an SVN-only layout is the
        // directory probed as a bare repository, and that layout is used only if the probe
        // succeeds; otherwise the work-tree ref is kept even though it did not match.
        final RefName refName = RefName.forWorkTree(workDir);

        boolean isBare = false;
        RefName effectiveRef = refName;

        if (!refName.isSvnOnlyLayout()) {
            final RefName bareRef = RefName.forBareRepo(workDir);
            isBare = bareRef.isSvnOnlyLayout();
            if (isBare) {
                effectiveRef = bareRef;
            }
        }

        final FileRepository repository;
        try {
            // The file-system abstraction comes from the options, so the repository reads paths
            // the same way the rest of the program does.
            repository = createFileRepository(effectiveRef.getGitDir(), options.detectFS(), isBare);
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        }

        return new RepoContext(effectiveRef, settings, options, nativeFileSystem, repository);
    }

    public static RepoContext wrapRepository(final Repository repository, final ProxySettings settings, final FileSystemOps options) throws RepoException {
        // A bare repository is identified by its git directory and a non-bare one by its work
        // tree, matching the two RefName factories below.
        final File dir = repository.isBare() ? repository.getDirectory() : repository.getWorkTree();

        final RefName refName = repository.isBare()
                ? RefName.forBareRepo(dir)
                : RefName.forWorkTree(dir);

        return new RepoContext(refName, settings, options, !onWindows, repository);
    }

    /**
     * builder.setup() fills in any settings not given here before the FileRepository is built from
     * the builder.
     */
    public static FileRepository createFileRepository(final File gitDir, final FS fs, final boolean isBare) throws IOException {
        final FileRepositoryBuilder builder = new FileRepositoryBuilder();
        builder.setGitDir(gitDir);
        builder.setFS(fs);
        if (isBare) {
            builder.setBare();
        }
        return new FileRepository(builder.setup());
    }

    public static boolean isUnixLike() {
        return !isWindows();
    }

    /**
     * While set, the default environment refuses every read and write.
     */
    public static boolean isReadOnly() {
        return readOnly;
    }

    public static boolean isWindows() {
        return onWindows;
    }

    /**
     * Order matters: the providers exist before anything can look them up, and repository and
     * workingCopy are assigned before ensureInitialized reads them. The object cache is built
     * last, so a configuration failure throws before it exists.
     */
    private RepoContext(final RefName workingCopy, final ProxySettings settings, final FileSystemOps options, final boolean nativeFileSystem, final Repository repository) throws RepoException {
        this.providers = new ArrayList(2);
        this.registerDefaultProviders();
        this.workingCopy = workingCopy;
        this.settings = settings;
        this.options = options;
        this.nativeFileSystem = nativeFileSystem;
        this.repository = repository;
        this.open = true;
        this.ensureInitialized();
        this.objectCache = RepoAccess.create(settings);
    }

    public MetadataStorage getRevisionIndex() {
        // Built on first use and cached; setRevisionIndex replaces the cached instance for all
        // later calls.
        if (this.revisionIndex == null) this.revisionIndex = new GitMetadataStorage(this);
        return this.revisionIndex;
    }

    public void setRevisionIndex(MetadataStorage revisionIndex) {
        this.revisionIndex = revisionIndex;
    }

    public ObjectLookup getRefRegistry() {
        if (this.refRegistry == null) this.refRegistry = new RefRegistryImpl(this);
        return this.refRegistry;
    }

    /**
     * Every ref-mapping method below (isRefMapped, registerRef, lookupRef and the others) goes
     * through this one lazily created registry, unless setTagRegistry has swapped it.
     */
    public RefResolver getTagRegistry() {
        if (this.tagRegistry == null) this.tagRegistry = new BranchOperations(this);
        return this.tagRegistry;
    }

    public void setTagRegistry(RefResolver registry) {
        this.tagRegistry = registry;
    }

    public void addProvider(final SettingsStorage provider) {
        this.providers.add(provider);
    }

    public RepoAccess getObjectCache() {
        return this.objectCache;
    }

    public ProxySettings getSettings() {
        return this.settings;
    }

    public Repository getRepository() {
        Check.requireNonNull(this.repository);
        return this.repository;
    }

    public RemoteConfigs getSvnLayout() {
        return this.svnLayout;
    }

    public GitConfigWrapper getSvnConfig() {
        return this.svnConfig;
    }

    public RefName getWorkingCopy() {
        return this.workingCopy;
    }

    public boolean isFilemodeSupported() {
        return this.filemodeSupported;
    }

    /**
     * The index file is checked on disk each time, so the answer follows changes made outside this
     * object.
     */
    public boolean isIndexAbsent() throws RepoException {
        this.ensureInitialized();
        return !this.repository.getIndexFile().exists();
    }

    public Collection listRefs() throws RepoException {
        this.ensureInitialized();

        // Every ref name the repository knows becomes one entry, so the result has exactly as many
        // entries as getAllRefs has keys.
        final Set keys = this.repository.getAllRefs().keySet();
        final Collection result = new ArrayList(keys.size());

        for (final String key : (Set<String>) keys) {
            result.add(RefNames.of(key).toRef());
        }

        return result;
    }

    public Collection listBranchRefs() throws RepoException {
        final Set result = new HashSet();

        for (final BranchName branch : (Collection<BranchName>) this.listRefs()) {
            final String name = branch.getName();

            // Only HEAD and the heads, remotes, remote-tags and tags namespaces pass; for example
            // refs/notes/commits is dropped. Results go into a HashSet, so equal names appear
            // once.
            if (name.equals("HEAD") ||
                    name.startsWith("refs/heads/") ||
                    name.startsWith("refs/remotes/") ||
                    name.startsWith("refs/remote-tags/") ||
                    name.startsWith("refs/tags/")) {
                result.add(branch);
            }
        }

        return result;
    }

    /**
     * Depth-first walk over the SVN metadata tree using an explicit stack. Each rev-map file found
     * adds the branch named by its containing directory, and the LinkedList keeps repeats if one
     * directory holds several such files.
     */
    public Collection listWorkingFiles() throws RepoException {
        this.ensureInitialized();

        final Collection result = new LinkedList();
        final File svnRoot = this.workingCopy.getSvnRoot();

        final Stack directories = new Stack();
        directories.push(svnRoot);

        while (!directories.isEmpty()) {
            final File directory = (File) directories.pop();
            final File[] files = IoUtils.listFilesSorted(directory);

            for (final File file : files) {
                if (file.isDirectory()) {
                    directories.push(file);
                }

                if (file.isFile() && this.workingCopy.isRevMapFile(file)) {
                    result.add(this.workingCopy.branchFromPath(directory));
                }
            }
        }

        return result;
    }

    public GitSvnConfig getSvnState() throws RepoException {
        this.ensureInitialized();
        return this.svnState;
    }

    public String getLineSeparator() {
        // CRLF on Windows and LF elsewhere; used when appending records to branch log files.
        return !isWindows() ? "\n" : "\r\n";
    }

    public String getLineFeed() {
        return "\n";
    }

    public FileSystemOps getOptions() {
        return this.options;
    }

    public ContentEncoder getSvnUrlMapper() throws RepoException {
        this.ensureInitialized();
        return this.svnUrlMapper;
    }

    /**
     * Reads the layout loaded by the last ensureInitialized without reloading it. releaseResources
     * does not clear svnLayout, so this still works after a flush.
     */
    public boolean isCompatibilityMode() {
        return this.svnLayout.isSvnMode();
    }

    /**
     * A non-null detached state in the loaded state file counts as having an SVN root.
     */
    public boolean hasSvnRoot() throws RepoException {
        return this.getSvnState().getDetachedState() != null;
    }

    public boolean hasSvnRemotes() {
        return this.getSvnLayout().getRemotes().size() > 0;
    }

    public boolean isBare() {
        return this.repository.isBare();
    }

    /**
     * Releasing first closes the repository and clears the cached configuration. incrementOpen
     * then marks the repository as in use again, and ensureInitialized reloads everything from the
     * repository's current config.
     */
    public void reopen() throws RepoException {
        this.releaseResources();
        this.repository.incrementOpen();
        this.open = true;
        this.ensureInitialized();
    }

    public Collection listMappedRefs() throws RepoException {
        this.ensureInitialized();

        final Collection refs = new HashSet();

        for (final BranchName ref : (Collection<BranchName>) this.listRefs()) {
            if (this.isRefMapped(ref)) {
                refs.add(ref);
            }
        }

        return refs;
    }

    public InputStream openBlob(final ObjectRef ref) throws RepoException {
        return BranchResolver.openBlobStream(this.repository, ref);
    }

    public byte[] readBlob(final ObjectRef ref) throws RepoException {
        return BranchResolver.readBlobBytes(this.repository, ref);
    }

    public ObjectRef writeBlob(final byte[] data) throws RepoException {
        return this.writeBlobRange(data, 0, data.length);
    }

    public ObjectRef writeBlobRange(final byte[] data, final int offset, final int length) throws RepoException {
        // The type code 3 is JGit's blob object type. The inserter is released in finally whether
        // or not the insert succeeds, and a null from fromNonZero is turned into an exception
        // rather than returned.
        final ObjectInserter inserter = this.repository.getObjectDatabase().newInserter();
        final ObjectId id;

        try {
            id = inserter.insert(3, data, offset, length);
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            inserter.release();
        }

        final ObjectRef ref = ObjectRef.fromNonZero(id);

        if (ref == null) {
            throw new RepoException("Couldn't write a blob to the repository at " + this.workingCopy.getWorkTree());
        }

        return ref;
    }

    /**
     * JGit needs the exact byte count up front: size must equal the number of bytes the stream
     * yields. Otherwise the steps are the same as in writeBlobRange.
     */
    public ObjectRef writeBlobStream(final InputStream input, final long size) throws RepoException {
        final ObjectInserter inserter = this.repository.getObjectDatabase().newInserter();
        final ObjectId id;

        try {
            id = inserter.insert(3, size, input);
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            inserter.release();
        }

        final ObjectRef ref = ObjectRef.fromNonZero(id);

        if (ref == null) {
            throw new RepoException("Couldn't write a blob to the repository at " + this.workingCopy.getWorkTree());
        }

        return ref;
    }

    /**
     * Creates the repository if its layout is missing, writes core, svn and pack settings, then
     * records the new SVN remote and saves the layout and state. When encoding is null it becomes
     * "UTF-8" or the system encoding, depending on the options.
     */
    public void initRepository(final BranchEntry remote, final boolean bare, final boolean svnMode, String encoding, final Notifier mode) throws RepoException {
        this.ensureInitialized();

        if (encoding == null) {
            encoding = this.options.prefersUtf8() ? "UTF-8" : systemEncoding;
        }

        // The first remote fixes the compatibility mode. After that, a request with the other mode
        // is refused instead of switching a repository that already has remotes.
        if (this.svnLayout.getRemotes().size() > 0) {
            if (this.svnLayout.isSvnMode() != svnMode) {
                throw new RepoException("The repository at " + this.workingCopy.getGitDir() + " already is in " +
                        (this.svnLayout.isSvnMode() ? "compatibility" : "incompatibility") + " mode");
            }
        } else {
            this.svnLayout.setSvnMode(svnMode);
        }

        try {
            final boolean hasRefName = this.workingCopy.isSvnOnlyLayout();

            // This step runs only when no SVN-only layout was found. For a bare request the work
            // directory itself becomes the git directory; the old repository is closed before the
            // new one replaces it.
            if (!hasRefName) {
                if (bare) {
                    final File workDir = this.workingCopy.getWorkTree();
                    this.workingCopy = RefName.forBareRepo(workDir);

                    this.repository.close();

                    this.repository = createFileRepository(workDir, this.options.detectFS(), true);
                    // reopen reloads the cached configuration from the newly built repository, so
                    // later steps do not work on config read from the repository that was just
                    // closed.
                    this.reopen();
                }

                this.repository.create(bare);
            }

            final StoredConfig config = this.repository.getConfig();

            // For example, on Windows with EOL processing off this is true, and it is false on
            // every other platform.
            final boolean autoCrLf = isAutocrlf(mode);

            config.setBoolean("core", null, "autocrlf", autoCrLf);
            config.setString("core", null, "eol", isWindows() ? "crlf" : "lf");
            config.setBoolean("core", null, "filemode", this.options.supportsFileMode(this.repository.getDirectory()));
            config.setBoolean("core", null, "symlinks", this.options.supportsSymlinks(this.repository.getDirectory()));

            config.setString("svn", null, "pathnameencoding", encoding);

            // Pack memory and size limits are written only when the repository was created by this
            // call; an existing layout keeps its own values.
            if (!hasRefName) {
                config.setString("pack", null, "windowmemory", "10m");
                config.setString("pack", null, "packsizelimit", "20m");
            }

            if (bare) {
                config.setBoolean("core", null, "bare", true);
            }

            // The git config is saved before the remote name check below, so these settings stay
            // even when that check throws.
            config.save();
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        }

        if (this.svnLayout.getRemote(remote.getRemoteName()) != null) {
            throw new RepoException("Failed to add svn-remote \"" + remote.getRemoteName() + "\" : remote with such name already exists");
        }

        this.svnLayout.addRemote(remote);
        // The layout is saved with the current config wrapper and state file; both come from
        // ensureInitialized or the reopen above.
        this.svnLayout.save(this, this.svnConfig, this.svnState);

        this.svnState.setProgramCreationVersion(pathPrefix);
        this.workingCopy.deleteSvnDir();
    }

    /**
     * True only on Windows when the sync options do not process line endings themselves.
     */
    public static boolean isAutocrlf(final Notifier syncOptions) {
        return isWindows() && !syncOptions.isProcessEols();
    }

    /**
     * Returns a separate context for another directory that shares this one's settings, options
     * and file-system mode; this context stays open.
     */
    public RepoContext withDirectory(final File workDir) throws RepoException {
        return openWorkingCopyWithMode(workDir, this.settings, this.options, this.nativeFileSystem);
    }

    public CommitInfo openRemote(final BranchEntry remote) {
        return new CommitInfo(remote, this, this.objectCache);
    }

    public CommitEntry findRemoteNode(final SvnUrl url, final BranchEntry svnRemote) throws ConfigException {
        final Branch branch = this.matchRemotePath(url, svnRemote);
        if (branch == null) return null;
        return new CommitEntry(svnRemote, branch);
    }

    public CommitEntry findMatchingRemote(final SvnUrl url) throws RepoException {
        this.ensureInitialized();

        // Remotes are tried in the order the layout returns them, and the first one whose path
        // matches the URL wins.
        for (final BranchEntry remote : (Collection<BranchEntry>) this.svnLayout.getRemotes()) {
            final Branch branch = this.matchRemotePath(url, remote);
            if (branch != null) {
                return new CommitEntry(remote, branch);
            }
        }

        return null;
    }

    /**
     * The strategy picks a remote from the visible ones and then its branch. A null at either step
     * gives null rather than an error.
     */
    public CommitEntry findRemoteFor(final RemoteResolver strategy) throws ConfigException {
        final BranchEntry remote = strategy.selectRemote(this.getSvnLayout().getVisibleRemotes());
        if (remote == null) return null;
        final Branch branch = strategy.branchOf(remote);
        if (branch == null) return null;
        return new CommitEntry(remote, branch);
    }

    /**
     * throwUnresolved always throws, so the last line is never reached; it only lets the method
     * end without returning a value.
     */
    public RevisionTarget resolveBranch(final BranchName refname) throws RepoException {
        final RevisionTarget target = this.resolveBranchAlias(refname);
        if (target != null) return target;
        this.throwUnresolved(refname);
        throw new UnsupportedOperationException();
    }

    public RevisionTarget resolveBranchAlias(final BranchName refname) throws RepoException {
        return this.resolveRef(refname.resolve());
    }

    /**
     * A lookup IOException is treated the same as a missing ref and gives null. A symbolic ref
     * such as HEAD resolves to the name of its target, a direct ref resolves to its object id, and
     * a ref with neither is rejected.
     */
    public RevisionTarget resolveRef(final RefNames refname) throws RepoException {
        this.ensureInitialized();

        final Ref branch;
        try {
            branch = this.repository.getRef(refname.getValue());
        } catch (final IOException e) {
            return null;
        }

        if (branch == null) return null;

        final Ref targetRef = branch.getTarget();

        if (branch.isSymbolic()) {
            return new RevisionTarget(RefNames.of(targetRef.getName()).toRef());
        } else if (targetRef.getObjectId() != null) {
            return new RevisionTarget(ObjectRef.wrap(targetRef.getObjectId()));
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public ObjectRef resolveBlob(final BranchName refname) throws RepoException {
        final ObjectRef ref = this.findBlob(refname);
        if (ref != null) return ref;
        this.throwUnresolved(refname);
        throw new UnsupportedOperationException();
    }

    public ObjectRef findBlob(final BranchName refname) throws RepoException {
        this.ensureInitialized();

        return this.findBlobPeeled(refname, true);
    }

    public ObjectRef resolveRefBlob(final RefNames refname) throws RepoException {
        return this.findRefBlob(refname);
    }

    /**
     * With peel set, an annotated tag is replaced by the object it tags; for example a tag ref for
     * an annotated tag yields the tagged commit's id. A non-tag object raises
     * IncorrectObjectTypeException, and the ref is then returned unchanged.
     */
    public ObjectRef findBlobPeeled(final BranchName refname, final boolean peel) throws RepoException {
        final ObjectRef ref = this.findBlobOfBranch(refname);

        if (ref != null && peel) {
            final RevWalk walk = new RevWalk(this.repository);

            try {
                final RevTag tag = walk.parseTag(ref.getObjectId());
                return ObjectRef.fromNonZero(tag.getObject().getId());
            } catch (final IncorrectObjectTypeException ignored) {
                // not an annotated tag: keep the ref as it is
            } catch (final IOException e) {
                throw RepoException.wrap(e);
            } finally {
                walk.dispose();
            }
        }

        return ref;
    }

    public ObjectRef findBlobOfBranch(final BranchName refname) throws RepoException {
        this.ensureInitialized();
        return this.findRefBlob(refname.resolve());
    }

    /**
     * JGit's Ref.getObjectId follows a symbolic ref to its target's id. A missing ref, a ref with
     * no id (such as an unborn branch) or a lookup IOException all give null.
     */
    public ObjectRef findRefBlob(final RefNames refname) throws RepoException {
        this.ensureInitialized();

        final Ref branch;

        try {
            branch = this.repository.getRef(refname.getValue());
        } catch (final IOException e) {
            return null;
        }

        if (branch == null) return null;

        final ObjectId objectId = branch.getObjectId();
        if (objectId == null) return null;
        return ObjectRef.fromNonZero(objectId);
    }

    public BranchSyncState openCommitView(final ObjectRef commit) throws RepoException {
        this.ensureInitialized();
        return new BranchSyncState(this, commit);
    }

    public BranchSyncState openBranchView(final BranchName refname) throws RepoException {
        this.ensureInitialized();
        // resolveBlob throws if the name does not resolve, so the view is always built on an
        // existing object id.
        return this.openCommitView(this.resolveBlob(refname));
    }

    /**
     * A name counts as mapped when the tag registry resolves it to a non-null name.
     */
    public boolean isRefMapped(final BranchName name) throws RepoException {
        this.ensureInitialized();
        return this.getTagRegistry().resolveName(name) != null;
    }

    public void registerRef(final BranchName refname) throws RepoException {
        this.ensureInitialized();
        this.getTagRegistry().lock(refname);
    }

    public void unregisterRef(final BranchName refname) throws RepoException {
        this.ensureInitialized();
        this.getTagRegistry().unlock(refname);
    }

    public BranchName lookupRef(final BranchName name) throws RepoException {
        this.ensureInitialized();
        return this.getTagRegistry().resolveName(name);
    }

    public EntryKind getRefInfo(final BranchName name) throws RepoException {
        this.ensureInitialized();
        return this.getTagRegistry().getObjectType(name);
    }

    public void removeRef(final BranchName refname) throws RepoException {
        this.ensureInitialized();
        this.getTagRegistry().remove(refname);
    }

    public void addLink(final BranchName from, final EntryKind type, final BranchName to) throws RepoException {
        this.ensureInitialized();
        this.getTagRegistry().setObject(from, type, to);
    }

    public void addLinkTo(final BranchName from, final EntryKind type, final Branch to) throws RepoException {
        this.ensureInitialized();
        this.getTagRegistry().setObjectByRef(from, type, to);
    }

    /**
     * The null check makes repeated calls harmless. The object cache is disposed only here, not by
     * flush or reopen.
     */
    public void close() {
        if (this.repository == null) return;

        this.releaseResources();
        this.objectCache.dispose();

        this.repository.incrementOpen();
        this.repository = null;
    }

    /**
     * Closes the repository and drops the cached configuration but keeps the repository reference,
     * so a later ensureInitialized can reload from it.
     */
    public void flush() {
        this.releaseResources();
    }

    /**
     * The walk is disposed before the tree id is read; the parsed commit already holds its tree
     * id, so no further object reading is needed.
     */
    public ObjectRef findTreeOfCommit(final ObjectRef commitRef) throws RepoException {
        final RevWalk walk = new RevWalk(this.repository);
        final RevCommit commit;

        try {
            commit = BranchResolver.parseCommitOrFail(walk, commitRef.getObjectId());
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            walk.dispose();
        }

        final ObjectRef treeRef = ObjectRef.fromNonZero(commit.getTree().toObjectId());

        if (treeRef == null) {
            throw new RepoException("An error occurred while parsing commit " + commitRef);
        }

        return treeRef;
    }

    public boolean workingCopyExists() {
        return this.getWorkingCopy().isSvnOnlyLayout();
    }

    public RevCommit parseCommit(final ObjectRef ref) throws RepoException {
        this.ensureInitialized();

        final RevWalk walk = new RevWalk(this.repository);

        try {
            return BranchResolver.parseCommitOrFail(walk, ref.getObjectId());
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    public RevTag parseTag(final ObjectRef ref) throws RepoException {
        this.ensureInitialized();

        final RevWalk walk = new RevWalk(this.repository);

        try {
            return walk.parseTag(ObjectRef.unwrap(ref));
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    /**
     * Unlike the blob writers, the resulting id is wrapped without a zero check.
     */
    public ObjectRef writeCommit(final CommitBuilder commit) throws RepoException {
        final ObjectInserter inserter = this.repository.newObjectInserter();
        final ObjectId id;

        try {
            id = inserter.insert(commit);
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            inserter.release();
        }

        return ObjectRef.wrap(id);
    }

    public ObjectRef writeTag(final TagBuilder tag) throws RepoException {
        final ObjectInserter inserter = this.repository.newObjectInserter();
        final ObjectId id;

        try {
            id = inserter.insert(tag);
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            inserter.release();
        }

        return ObjectRef.wrap(id);
    }

    /**
     * The branch's log file is created first if it is missing, then the record and the platform
     * line separator are appended, so each call adds one line.
     */
    public void appendRecord(final BranchName branch, final CommitRecord record) throws RepoException {
        final File file = this.workingCopy.getLogFileFor(branch);

        try {
            if (file != null) {
                if (!file.exists()) {
                    file.createNewFile();
                }
            }
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        }

        FileWriter writer = null;

        try {
            writer = new FileWriter(file, true);
            writer.write(record.toString());
            writer.write(this.getLineSeparator());
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Depth-first walk from the SVN root. When an empty directory is found, empty directories are
     * deleted upwards until a non-empty one or the root is reached, and the root itself is never
     * deleted.
     */
    public void pruneEmptyDirs() {
        final File svnRoot = this.workingCopy.getSvnRoot();
        final Stack directories = new Stack();

        directories.push(svnRoot);

        while (!directories.isEmpty()) {
            final File dir = (File) directories.pop();

            if (!dir.exists()) {
                continue;
            }

            final File[] children = IoUtils.listFilesSorted(dir);

            if (children.length <= 0) {
                File parent = dir.getParentFile();
                File work = dir;

                // delete empty directories upwards until the root or a non-empty one is reached
                while (!work.equals(svnRoot)) {
                    final File[] subdirs = IoUtils.listFilesSorted(work);

                    if (subdirs.length == 0) {
                        final File next = parent;
                        parent = parent.getParentFile();

                        // Deletion also stops at any path that is not under the SVN root.
                        if (SVNPathUtil.isAncestor(svnRoot.getAbsolutePath(), work.getAbsolutePath())) {
                            IoUtils.deleteRecursively(work);
                            work = next;
                            continue;
                        }
                    }

                    break;
                }
            } else {
                for (final File child : children) {
                    if (child.isDirectory()) {
                        directories.push(child);
                    }
                }
            }
        }
    }

    /**
     * Folds the merge info of each commit into one result. Commits with no revision locator or no
     * matching remote add null; an empty collection hands null to ObjectLoader.of.
     */
    public ObjectLoader summarizeChanges(final Collection fromCommits) throws RepoException {
        MergeInfo result = null;

        for (final ObjectRef commit : (Collection<ObjectRef>) fromCommits) {
            result = MergeInfo.merge(result, this.buildChangeSet(commit));
        }

        return ObjectLoader.of(result);
    }

    public boolean isLinked(final EntryKind symbol) throws RepoException {
        return this.getSvnState().isSnapshot(symbol);
    }

    public Notifier getEolMode() throws RepoException {
        return this.getSvnState().getSyncOptions();
    }

    /**
     * This getter and the two below read the state file through loadedSvnState, which wraps a load
     * failure in IllegalStateException so they declare no checked exception.
     */
    public String getSvnPath() {
        return this.loadedSvnState().getProgramCreationVersion();
    }

    public int getRevisionCount() {
        return this.loadedSvnState().getSmartgitFormat();
    }

    public int getHeadRevision() {
        return this.loadedSvnState().getSubgitFormat();
    }

    private GitSvnConfig loadedSvnState() {
        try {
            return this.getSvnState();
        } catch (final RepoException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * With the defaults, ExternalSpecCodec is asked first and BasicSvnProvider second. If no
     * provider returns an entry, the URL counts as missing and an exception is thrown.
     */
    ConfigEntry resolveSvnProvider(final PropertyBag entries, final String section, final String subsection) throws RepoException {
        for (final SettingsStorage provider : (List<SettingsStorage>) this.providers) {
            final ConfigEntry url = provider.open(this, entries, section, subsection);
            if (url != null) return url;
        }
        throw new RepoException("SVN URL is not specified");
    }

    /**
     * Saving uses the first provider that accepts the entry, in the same order used for loading.
     */
    void saveSvnProvider(final PropertyBag entries, final String section, final String subsection, final ConfigEntry url) throws RepoException {
        final SettingsStorage format = this.findFormatFor(url);
        if (format == null)
            throw new RepoException("Cannot find corresponding format for saving SVN URL provider " + url);
        format.save(this, entries, section, subsection, url);
    }

    private SettingsStorage findFormatFor(final ConfigEntry url) {
        for (final SettingsStorage storage : (List<SettingsStorage>) providers) {
            if (storage.accepts(url)) return storage;
        }
        return null;
    }

    private void registerDefaultProviders() {
        this.providers.add(new ExternalSpecCodec());
        this.providers.add(new BasicSvnProvider());
    }

    /**
     * Walks every ancestor of start and removes each visited commit from the list, stopping early
     * once the list is empty. List.remove drops only the first equal element, so duplicates need
     * as many visits as they have copies.
     */
    private void removeReachableCommits(final List commits, final ObjectRef start) throws RepoException {
        final RevWalk walk = new RevWalk(this.getRepository());

        try {
            walk.reset();
            walk.markStart(walk.lookupCommit(start.getObjectId()));
            walk.setRevFilter(RevFilter.ALL);

            for (final RevCommit commit : walk) {
                commits.remove(commit);

                if (commits.size() == 0) {
                    return;
                }
            }
        } catch (final IOException e) {
            throw RepoException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    /**
     * Both refs are parsed as commits first, so a ref that is not a commit fails with a
     * RepoException.
     */
    private CommitGroup diffCommits(final ObjectRef oldRef, final ObjectRef newRef) throws RepoException {
        return new HistoryWalker(this, this.parseCommit(oldRef)).findBranchPoint(this.parseCommit(newRef));
    }

    /**
     * Finds the SVN location the revision index recorded for the commit and builds merge info for
     * that one revision. The range starts and ends at the minimal revision, so for revision 42 it
     * covers 42..42 on the branch path.
     */
    private MergeInfo buildChangeSet(final ObjectRef commit) throws RepoException {
        final BranchLocator locator = this.getRevisionIndex().loadCommit(commit);
        if (locator == null) return null;

        final CommitEntry node = this.findRemoteFor(locator);
        if (node == null) return null;

        final CommitInfo remote = this.openRemote(node.getRepo());
        final Branch branch = node.getInfo();

        final MergeInfoBuilder builder = new MergeInfoBuilder(remote.getRelativeUrl());
        builder.addRevisionRange(branch.getPath(), locator.getMinimalRevision(), locator.getMinimalRevision());

        return builder.build();
    }

    /**
     * Containment is checked first on the decoded URLs. The encoded paths then lose any leading
     * slash before the ancestor test, so "/repo" and "repo" compare the same way. The path below
     * the remote root is looked up in the remote's branch specs.
     */
    private Branch matchRemotePath(final SvnUrl url, final BranchEntry remote) throws ConfigException {
        final SvnUrl remoteRoot = remote.getRepositoryRoot();

        if (!SVNPathUtil.isWithinBasePath(remoteRoot.getDecoded(), url.getDecoded())) {
            return null;
        }

        String remotePath = remoteRoot.getPath();
        String urlPath = url.getPath();

        if (remotePath.startsWith("/")) {
            remotePath = PathUtils.stripLeadingSlash(remotePath);
        }

        if (urlPath.startsWith("/")) {
            urlPath = PathUtils.stripLeadingSlash(urlPath);
        }

        if (!SVNPathUtil.isAncestor(remotePath, urlPath)) return null;
        final String relativeLocal = PathUtils.relativize(remotePath, urlPath);

        return remote.getBranchConfig().findSpecForBranchPath(relativeLocal);
    }

    private void throwUnresolved(final BranchName refname) throws RepoException {
        throw new RepoException("Cannot resolve " + refname + " for repository at " + this.workingCopy.getWorkTree());
    }

    /**
     * Order matters: the encoding comes from the config wrapper built just before it, and the
     * state file is loaded before the layout, which receives it. If any of the three cached
     * objects is null, all four are rebuilt, including a fresh layout.
     */
    private void ensureInitialized() throws RepoException {
        if (this.svnConfig == null || this.svnState == null || this.svnUrlMapper == null) {
            this.svnConfig = new GitConfigWrapper(this.repository.getConfig());
            this.filemodeSupported = this.options.getConfigBoolean(this, "core", "filemode", true);

            final String encoding = this.svnConfig.getPathnameEncoding();
            this.svnUrlMapper = new PercentPathCodec(encoding);

            final File configFile = this.workingCopy.getSvngitConfigFile();

            this.svnState = new GitSvnConfig(configFile, this);
            this.svnState.load();

            this.svnLayout = new RemoteConfigs();
            this.svnLayout.load(this, this.svnConfig, this.svnState);
        }
    }

    /**
     * After this call the next ensureInitialized rebuilds the config wrapper, state file and
     * codec. svnLayout is replaced at that point too, but until then it keeps its old value.
     */
    private void releaseResources() {
        if (this.open) {
            this.repository.close();
            this.open = false;
        }

        if (this.svnConfig != null || this.svnState != null || this.svnUrlMapper != null) {
            this.svnConfig = null;
            this.svnState = null;
            this.svnUrlMapper = null;
        }

        if (this.svnConfig != null || this.svnState != null || this.svnUrlMapper != null) {
            this.svnConfig = null;
            this.svnState = null;
            this.svnUrlMapper = null;
        }
    }

}
