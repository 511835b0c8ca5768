package app.repo.tree;

import app.attributes.Attribute;
import app.attributes.AttributeFile;
import app.attributes.AttributeState;
import app.attributes.AttributeWalkList;
import app.attributes.FileNode;
import app.attributes.IgnoreParser;
import app.attributes.IgnorePattern;
import app.attributes.PropertyRule;
import app.attributes.RuleFile;
import app.bridge.fetch.TraversalFilter;
import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.git.attributes.AttributeMapper;
import app.git.attributes.ConflictHandler;
import app.git.attributes.NodeBinding;
import app.git.attributes.PropertyHandler;
import app.git.attributes.RevisionEditor;
import app.repo.ops.Branch;
import app.repo.ops.MatchRule;
import app.repo.ops.NodeKind;
import app.repo.ops.Notifier;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.svn.autoprops.ChangeListener;
import app.svn.autoprops.EntryFilter;
import app.errors.CheckFailedException;
import app.errors.RepoException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Routes node properties and attribute files for one base location and revision through the
 * registered property handlers. Per-directory rules live in attributeSet, and root svn attributes
 * live in svnAttributes.
 */
public class ReplayEditor {
    public static final String GIT_SVN_ATTRIBUTES = ".gitsvnattributes";

    private final List listeners;

    private final AttributeWalkList attributeSet;

    private final RevisionEditor propertySource;

    final Branch baseLocation;

    private final long revision;

    private final NodeBinding propertyCache;

    private final RepoContext context;

    private final EmptyCommitFactory svnAttributes;

    private ChangeListener mode;

    private boolean dirty;

    final TraversalFilter fileFilter;

    private ManagerFactory factory;

    /**
     * @return copy of notifier with some flags cleared
     */
    public static Notifier resetRecursive(Notifier notifier) {
        // The copy keeps externals, ignores and flags from the input. The third and fifth
        // arguments are forced to false and the last to 0.
        return new Notifier(notifier.isProcessExternals(), notifier.isProcessIgnores(), false, notifier.isProcessTags(), false, 0);
    }

    /**
     * Does this entry needs to be processed by properties
     */
    public static boolean needsPropertyHandling(Notifier notifier) {
        // Externals alone do not require property handling; only eol/mime, ignores or special do.
        return notifier.isProcessEols() || notifier.isProcessIgnores() || notifier.isProcessOtherProperties();
    }

    /**
     * Verifies is some rules related to entry specifier held
     */
    public static boolean isSpecialEntry(Notifier notifier) {
        return notifier.isProcessEols() || notifier.isProcessOtherProperties();
    }

    /**
     * Determine if property with assigned notifier is special property
     */
    public static boolean isSpecialProperty(String p, Notifier notifier) {
        // The checks run in order. Once notifier.isProcessOtherProperties() is true, every property name
        // qualifies. svn:special and svn:executable qualify whatever the notifier flags are.
        if (notifier.isProcessEols() && ("svn:eol-style".equals(p) || "svn:mime-type".equals(p))) {
            return true;
        } else if (notifier.isProcessIgnores() && "svn:ignore".equals(p)) {
            return true;
        } else if (notifier.isProcessExternals() && "svn:externals".equals(p)) {
            return true;
        } else if (notifier.isProcessOtherProperties()) {
            return true;
        } else if ("svn:special".equals(p) || "svn:executable".equals(p)) {
            return true;
        }
        return false;
    }

    /**
     * Create properties manager
     */
    public ReplayEditor(RepoContext context, RevisionEditor propertySource, NodeBinding propertyCache, Branch baseLocation, long revision) {
        super();
        this.context = context;
        this.propertySource = propertySource;
        this.propertyCache = propertyCache;
        this.baseLocation = baseLocation;
        this.revision = revision;

        this.svnAttributes = new EmptyCommitFactory();
        this.listeners = new ArrayList();
        this.attributeSet = new AttributeWalkList();
        this.mode = ChangeListener.EMPTY;
        this.fileFilter = TraversalFilter.defaultFilter();

        // Stays null until setFactory is called; createCopy throws until then.
        this.factory = null;
    }

    public EmptyCommitFactory getIgnoreRules() {
        return this.svnAttributes;
    }

    public void setMode(ChangeListener mode) {
        this.mode = mode;
    }

    /**
     * Only listeners registered at the time of the call are enabled or disabled. Listeners added
     * later keep their own state.
     */
    public void setDirty(boolean d) {
        this.dirty = d;

        // propagate to all listeners
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            l.setEnabled(d);
        }
    }

    public void setFactory(ManagerFactory val) {
        this.factory = val;
    }

    /**
     * Load all properties associated with entry
     */
    public Map loadProperties(EditContext context, String path) throws RepoException {
        // putAll overwrites, so for a key returned by several listeners the earliest-registered
        // one wins. For example, with listeners A then B both returning svn:eol-style, B's value
        // goes in first and A's replaces it.
        Map result = new HashMap();

        // iterate in reverse so earlier listeners take precedence
        for (int i = this.listeners.size() - 1; i >= 0; --i) {
            PropertyHandler l = (PropertyHandler) this.listeners.get(i);
            result.putAll(l.getProperties(context, path));
        }

        return result;
    }

    /**
     * Read difference in properties and apply it to the overall set
     */
    public void diffProperties(EditContext context, String path, SubmoduleRecord oldEntry, SubmoduleRecord entry) throws RepoException {
        // The first loop sends null for keys missing from the new map and the new value for
        // changed keys. The second loop sends only keys that are absent from the old map.
        Map oldProperties = oldEntry.getProperties();
        Map properties = entry.getProperties();

        // first apply removed and changed properties
        for (Iterator i = oldProperties.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            SVNPropertyValue value = (SVNPropertyValue) properties.get(key);
            if (value == null) {
                applyProperty(context, path, key, null);
                continue;
            }

            SVNPropertyValue oldValue = (SVNPropertyValue) oldProperties.get(key);
            if (value.equals(oldValue)) {
                continue;
            }

            applyProperty(context, path, key, value);
        }

        // now apply all new properties
        for (Iterator i = properties.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            if (oldProperties.containsKey(key)) {
                continue;
            }
            applyProperty(context, path, key, (SVNPropertyValue) properties.get(key));
        }
    }

    /**
     * Apply property
     */
    public void applyProperty(EditContext context, String path, String key, SVNPropertyValue value) throws RepoException {
        // apply to one of the known listeners only
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            if (l.handles(key)) {
                l.onProperty(context, path, key, value);
                break;
            }
        }
    }

    /**
     * Scan node after checkout
     */
    public EditContext wrapNode(EditContext context, String path, boolean recursive) throws RepoException {
        // The order matters: rules for this directory are loaded into attributeSet before onScan
        // fires, so listeners scan with current rules. Root rules load only for the empty path.
        if (containsGitListener()) {
            // at the root, load root rules when .gitattributes entry qualifies
            if (isGitattributesDirectory(context, path) && path.length() == 0) {
                loadRootAttributes(context);
            }

            // read attributes
            this.readGitattributes(context,path);
        }

        if (containsSvnListener()) {
            // read svn attributes
            this.readGitSvnattributes(context, path);
        }

        // fire events
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            l.onScan(context, path, recursive);
        }

        return context;
    }

    /**
     * Verifies presence of SVN listener
     */
    private boolean containsSvnListener() {
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            if (l instanceof ConflictHandler) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies presence of GIT attributes listener
     */
    private boolean containsGitListener() {
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            if (l instanceof EntryFilter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the state of the .gitattributes entry in the current directory
     */
    private boolean isGitattributesDirectory(EditContext context, String path) throws RepoException {
        // Temporarily selects .gitattributes. The selection ends as null, not as whatever the
        // caller had selected.
        context.setName(".gitattributes");

        boolean res = context.getEntry().isMissing();

        context.setName(null);

        return res;
    }

    /**
     * Add new attribute listener
     */
    public void addListener(PropertyHandler l) {
        // Registration order sets precedence in loadProperties and applyProperty and the wrapping
        // order in filterStream. Mappers share this manager's attributeSet.
        this.listeners.add(l);

        // hook into properties
        if (l instanceof AttributeMapper) {
            AttributeMapper mapper = (AttributeMapper)l;
            mapper.setOperations(this.attributeSet);
        }
    }

    /**
     * @return list of attached listeners
     */
    public List getListeners() {
        return Collections.unmodifiableList(this.listeners);
    }

    /**
     * @return list of paths at base location and revision
     */
    public Collection listProperties(EditContext context, String path) throws RepoException {
        // context and path are not used here. The full path list for baseLocation at revision is
        // returned, and callers filter it by prefix.
        return this.propertySource.getEmptyPaths(this.baseLocation, this.revision);
    }

    /**
     * Notify about added entry
     */
    public void markAdded(EditContext context, String name) {
        this.propertyCache.enterDirectory(name);
    }

    /**
     * Notify about entry deletion
     */
    public void markDeleted(EditContext context, String name) throws RepoException {
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            l.onRemove(context, name);
        }

        // Listeners see the removal before the cache leaves the directory.
        this.propertyCache.leaveDirectory(name);
    }

    /**
     * Finish editing of a directory and write attribute files
     */
    public void finishEdit(EditContext context, String path) throws RepoException {
        // onCheckout runs before the attribute files are written, so rule changes made during
        // checkout are included in them.
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            l.onCheckout(context, path);
        }

        if (containsGitListener()) {
            this.writeGitattributes(context,path);
        }

        if (containsSvnListener()) {
            this.writeGitSvnattributes(context, path);
        }
    }

    /**
     * Notify about new creation
     */
    public void onStart() {
        // nothing special yet
    }

    /**
     * Notify about file copy
     */
    public void onFileAdded(EditContext context, String name) throws RepoException {
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            l.onUpdate(context, name);
        }
    }

    /**
     * Notify about file deletion
     */
    public void onFileDeleted(EditContext context, String name) {
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            l.onEntry(context, name);
        }

        if (containsGitListener()) {
            // Drops the rules registered under this name from the shared attribute set.
            this.attributeSet.removeIfLast(name);
        }
    }

    /**
     * Notify about changed subtree, synchronize caches, if required
     */
    public void onDirectoryChanged(EditContext context, String path) {
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            l.onPrepare(context, path);
        }
    }

    public InputStream filterStream(EditContext context, String path, InputStream result) throws RepoException {
        // Each listener wraps the previous result, so the last registered listener's stream is the
        // outermost.
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();
            result = l.filterContent(context, path, result);
        }

        // produce new stream
        return result;
    }

    public AttributeWalkList getAttributeSet() {
        return this.attributeSet;
    }

    /**
     * Create copy of a properties manager
     */
    public ReplayEditor createCopy() throws RepoException {
        if (this.factory == null) {
            throw new CheckFailedException("Unable to recreate properties manager: properties manager factory is not specified");
        }
        // The copy is built from the same propertySource; listeners and rules come only from what
        // the factory sets up.
        return this.factory.createManager(this.propertySource);
    }

    // Private code

    /**
     * Load root attribute rules and match them against versioned files
     */
    private void loadRootAttributes(EditContext context) throws RepoException {
        // prepare attribute file at root
        FileNode rule = new FileNode("");

        // prepare list of files to match
        List rules = new ArrayList();

        // find root rules, if available
        for (Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            PropertyHandler l = (PropertyHandler) it.next();

            // Root rules come only from EntryFilter listeners, selected by the current mode.
            if (!(l instanceof EntryFilter)) {
                continue;
            }

            for (Iterator files = ((EntryFilter) l).filterEntries(this.mode).iterator(); files.hasNext(); ) {
                AttributeFile file = (AttributeFile) files.next();
                rule.addEntry(file);
                rules.add(file);
            }
        }

        // An empty root node is not appended, but the versioned files are still matched below,
        // against an empty list.
        if (rule.getEntries().size() > 0) {
            // write mapping into generic operations
            this.attributeSet.append(rule);
        }

        // overlap with path map and combine rules
        this.matchAttributes(rules, this.listVersionedFiles(context.copy()));
    }

    /**
     * For each file, only the first rule file whose pattern matches contributes. Entries that are
     * not AttributeFile, or that have a null pattern, are skipped.
     */
    private void matchAttributes(List rules, List files) throws RepoException {
        for (Iterator it = files.iterator(); it.hasNext(); ) {
            String fileName = (String) it.next();

            for (Iterator it2 = rules.iterator(); it2.hasNext(); ) {
                // skip invalid elements
                Object fileObj = it2.next();
                if (!(fileObj instanceof AttributeFile)) {
                    continue;
                }
                AttributeFile ruleFile = (AttributeFile) fileObj;

                // process every rule
                IgnorePattern pattern = ruleFile.getPattern();
                if (pattern == null) {
                    continue;
                }

                // verify matches
                if (!pattern.matchesPath(fileName)) {
                    continue;
                }

                // add every attribute we find
                for (Iterator it3 = ruleFile.getAttributes().iterator(); it3.hasNext(); ) {
                    Attribute attr = (Attribute) it3.next();
                    // Every attribute with a value other than null or UNSET produces a rule that
                    // sets that key to UNSET for this file.
                    if (attr.getValue() == null || attr.getValue() == AttributeState.UNSET) {
                        continue;
                    }

                    // this is it, add update to attributes
                    PropertyRule rule = PropertyRule.create(fileName, new Attribute(attr.getKey(), AttributeState.UNSET), false);
                    this.attributeSet.walk(rule);
                }

                // exit
                break;
            }
        }
    }

    // Returns list of all versioned files in provided storage
    private List listVersionedFiles(EditContext context) throws RepoException {
        // Collects file and symlink paths accepted by PathCollector over a full walk
        // (MatchRule.ALWAYS). I/O and SVN errors are rethrown as RepoException.
        final ArrayList files = new ArrayList();


        // schedule storage walk to read list of files
        TreeBuilder builder = new TreeBuilder();
        builder.addCursor(context);
        builder.setWriter(MatchRule.ALWAYS);
        builder.setFlags(new PathCollector(this,files));

        try {
            builder.build();

            return files;
        } catch (IOException ex) {
            throw RepoException.wrap(ex);
        } catch (SVNException ex) {
            throw RepoException.wrap(ex);
        }
    }

    // Read .gitattributes file, if required
    private void readGitattributes(EditContext context, String parentPath) throws RepoException {
        context.setName(".gitattributes");

        // require to read file
        ObjectRef content = context.getEntry().getCommit();
        // A null commit means there is no .gitattributes content, so nothing is appended.
        if (content != null) {
            FileNode file = IgnoreParser.parseAttributes(parentPath,
                this.context.readBlob(content), this.context.getSvnUrlMapper());

            // register parsed rules
            this.attributeSet.append(file);
        }

        // restore state
        context.setEntry(SubmoduleRecord.DEFAULT);
        context.reset();
    }

    // Read .gitsvnattributes file, if required
    private void readGitSvnattributes(EditContext context, String path) throws RepoException {
        // Only the root reads .gitsvnattributes, but the entry is reset to DEFAULT at every level.
        if (path.equals("")) {
            context.setName(ReplayEditor.GIT_SVN_ATTRIBUTES);

            // read GIT commit if not empty
            ObjectRef commit = context.getEntry().getCommit();
            if (commit != null) {
                this.svnAttributes.read(this.context, commit, true);
            }
        }

        // reset state
        context.setName(ReplayEditor.GIT_SVN_ATTRIBUTES);
        context.setEntry(SubmoduleRecord.DEFAULT);
        context.reset();
    }

    private void writeGitattributes(EditContext context, String name) throws RepoException {
        // write .gitattributes file
        context.setName(".gitattributes");

        // ensure we can overwrite existing
        SubmoduleRecord entry = context.getEntry();
        // When this holds, nothing is written: a warning is logged and the directory's rules are
        // discarded.
        if (!entry.isMissing() && !entry.getState().isFile()) {
            // unable to write file
            context.setName(null);

            // notify about problem
            Check.getLogger().warn("Can't overwrite not file at " + PathUtils.joinPath(name, ".gitattributes"));

            // remove set of attributes
            this.attributeSet.removeIfLast(name);

            return;
        }

        // write blob object
        RuleFile file = this.attributeSet.findEntry(name);
        // Rules are written only when the file found is registered under exactly this directory
        // name. No remaining entries clears the .gitattributes record.
        if (file != null && file.getName().equals(name)) {
            if (file.getEntries().size() == 0) {
                // no rules left, clear the entry
                context.setEntry(SubmoduleRecord.DEFAULT);
            } else {
                // update file object
                ObjectRef blob = BranchResolver.resolveBlobAt(this.context, file, this.context.getSvnUrlMapper());

                // create new file entry
                if (entry.isMissing()) {
                    // The record is replaced by a fresh in-memory file record, and the blob is set
                    // on that record.
                    entry = new MemoryNodeInfo(".gitattributes", true);
                    context.setEntry(entry);
                }
                entry.setCommit(blob);
            }
        }

        // Runs on every write path, so rules never carry over to the next directory.
        this.attributeSet.removeIfLast(name);
    }

    private void writeGitSvnattributes(EditContext context, String name) throws RepoException {
        // .gitsvnattributes is kept only at the root; other paths write nothing.
        if (name.equals("")) {
            context.setName(ReplayEditor.GIT_SVN_ATTRIBUTES);

            if (this.svnAttributes.isEmpty()) {
                // nothing to store, clear the entry
                context.setEntry(SubmoduleRecord.DEFAULT);
            } else {
                // update file object
                SubmoduleRecord entry = context.getEntry();

                // create new entry
                if (entry.isMissing()) {
                    // The entry is re-read after finish() so the commit below is set on the record
                    // now selected.
                    context.finish();

                    entry = context.getEntry();
                }

                // convert type
                entry.setState(NodeKind.TREE);

                // write now
                ObjectRef commit = this.svnAttributes.write(this.context, true, true);
                entry.setCommit(commit);
            }
        }
    }
}
