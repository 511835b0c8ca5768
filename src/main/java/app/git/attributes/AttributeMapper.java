/*
 * Translates Subversion properties into git attribute rules and back. addPropertyRule renames each
 * property to an svn_ or svnc_ attribute and encodes its value as URL-escaped text or as marked
 * base64, then walks a PropertyRule through operations. A value at or above the EOL mode's
 * threshold becomes a SET attribute plus a blob file, named after the attribute, beside the path
 * in rootTree; emitPropertyValue reverses all of this. A null value instead deletes matching
 * attribute files and prunes the directories they leave empty. The working copy's own attributes
 * file is only used to warn when it overrides a value.
 */
package app.git.attributes;

import app.attributes.Attribute;
import app.attributes.AttributeException;
import app.attributes.AttributeState;
import app.attributes.AttributeWalkList;
import app.attributes.FileNode;
import app.attributes.IgnoreParser;
import app.attributes.PatternFilter;
import app.attributes.PropertyRule;
import app.attributes.PropertyVisitRule;
import app.attributes.ResultSink;
import app.soldevel.Check;
import app.soldevel.EncodingUtils;
import app.soldevel.IoUtils;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.repo.tree.EditContext;
import app.repo.tree.EmptyCommitFactory;
import app.repo.tree.MemoryNodeInfo;
import app.errors.RepoException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.apache.commons.lang.ObjectUtils;

public abstract class AttributeMapper extends IgnoreFileHandler {
    public static final String SVN_PREFIX = "svn_";
    public static final String SVNC_PREFIX = "svnc_";
    /**
     * Shared by every instance and never reset here. addResolvedRule adds one for each attribute
     * that the working copy's attributes file sets to a different value.
     */
    public static int overwriteCount = 0;
    private static final String BASE64_PREFIX = "base64encoded:";
    private final RepoContext context;
    private final EmptyCommitFactory rootTree;
    /**
     * Null when the working copy attributes file is not a regular file, and addResolvedRule then
     * returns at once.
     */
    private FileNode fileAttributes;
    /**
     * Every rule built here is walked through this list, so setOperations redirects all later
     * rules.
     */
    protected AttributeWalkList operations;

    public abstract boolean isRecursive();

    public AttributeMapper(RepoContext context, EmptyCommitFactory rootTree) throws RepoException {
        this.context = context;
        this.rootTree = rootTree;
        this.operations = new AttributeWalkList();
        File dirFile = context.getWorkingCopy().getAttributesFile();
        if (!dirFile.isFile()) {
            this.fileAttributes = null;
        } else {
            this.fileAttributes = IgnoreParser.parseAttributes("", IoUtils.readFileBytes(dirFile), context.getSvnUrlMapper());
        }

    }

    @Override
    public final void onEntry(EditContext editContext, String path) {
    }

    public final void setOperations(AttributeWalkList operations) {
        this.operations = operations;
    }

    /**
     * A null value deletes the attribute files that match name instead of adding a rule. Any other
     * value is walked as a PropertyRule with no encoding or threshold check.
     */
    protected final void addAttributeRule(String path, String name, AttributeState value) throws RepoException {
        if (value == null) {
            this.addMatcherRule(path, new ExactPathPredicate(this, name), false);
        } else {
            PropertyRule rule = PropertyRule.create(path, new Attribute(name, value), this.isRecursive());
            this.operations.walk(rule);
        }

    }

    /**
     * Returns the attribute that was walked, or null when the value was null or could not be
     * URL-encoded. A string value is used as is. Raw bytes count as text only when isBinary finds
     * none outside 32..127: the bytes of "abc" decode to "abc", while "a\nb" is stored as base64.
     */
    protected final Attribute addPropertyRule(String path, String name, SVNPropertyValue value) throws RepoException {
        if (value == null) {
            this.addPathRule(path, new ExactPathFilter(this, name), false);
            return null;
        } else {
            String strValue = value.getString();
            if (strValue == null && !isBinary(value.getBytes())) {
                try {
                    strValue = new String(value.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    strValue = null;
                }
            }

            String valueString;
            byte[] bytes;
            if (strValue != null) {
                try {
                    valueString = EncodingUtils.urlEncode(strValue);
                } catch (AttributeException e) {
                    Check.getLogger().error(e.getMessage(), e);
                    return null;
                }

                // A text value whose encoding already begins with the base64 marker gets a leading
                // backslash. emitPropertyValue then decodes it as text rather than base64, and
                // strips the backslash again.
                if (valueString.startsWith("base64encoded:")) {
                    valueString = "\\" + valueString;
                }

                try {
                    bytes = strValue.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw RepoException.wrap(e);
                }
            } else {
                bytes = value.getBytes();
                valueString = "base64encoded:" + EncodingUtils.base64Encode(bytes);
            }

            String attributeName = toAttributeName(name);
            Attribute attribute;
            // The length of the encoded string, not of the raw value, decides placement. With a
            // threshold of 100, a 99-character string goes inline, while a 100-character one
            // becomes SET plus a file.
            if (valueString.length() < this.context.getEolMode().getSvnAttributesThreshold()) {
                attribute = new Attribute(attributeName, AttributeState.of(valueString));
                PropertyRule rule = PropertyRule.create(path, attribute, this.isRecursive());
                this.operations.walk(rule);
                return attribute;
            } else {
                attribute = new Attribute(attributeName, AttributeState.SET);
                PropertyRule rule = PropertyRule.create(path, attribute, this.isRecursive());
                this.operations.walk(rule);
                // values too long for .gitattributes are stored in a separate file next to it
                String propPath = joinPath(path, attributeName);
                // lookupTreeNode fails if any directory on the way is missing, and getOrAddFile
                // creates or reuses the entry. For path "a/b" with svn:keywords, propPath is
                // "a/b/svn_keywords".
                Check.requireNonNull(lookupTreeNode(this.rootTree, PathUtils.parentPath(propPath)).getOrAddFile(PathUtils.baseName(propPath))).setCommit(this.context.writeBlob(bytes));
                return attribute;
            }
        }
    }

    protected final void addMatcherRule(String path, PathPredicate matcher, boolean recursive) throws RepoException {
        this.removeMatchingEntries(path, matcher, recursive);
    }

    protected final void addPathRule(String path, PropertyMatcher matcher, boolean recursive) throws RepoException {
        this.removeMatchingEntries(path, new PathMatcher(this, matcher), recursive);
    }

    protected final void addHandlerRule(String path, ResultSink handler) throws RepoException {
        PropertyVisitRule rule = PropertyVisitRule.create(path, handler);
        this.operations.walk(rule);
    }

    /**
     * The property name itself is given as the rule's path. The handler is wrapped in a
     * PropertyChangeHandler that also holds this mapper and the name.
     */
    protected final void addSinkRule(String name, PropertySink handler) throws RepoException {
        String propertyName = name;
        PropertyVisitRule rule = PropertyVisitRule.create(name, new PropertyChangeHandler(this, propertyName, handler));
        this.operations.walk(rule);
    }

    /**
     * Walks the working copy attributes file alone, in a fresh list, to find what it sets for this
     * attribute at path. Nothing is reported when the file is absent or sets no value.
     */
    protected final void addResolvedRule(String path, Attribute attribute) throws RepoException {
        if (this.fileAttributes == null) {
            return;
        }

        AttributeWalkList lookup = new AttributeWalkList();
        lookup.append(this.fileAttributes);
        // The one-element array lets LogPropertyCollector hand a found value back out of the walk;
        // it stays null when nothing matches.
        String[] value = new String[1];

        lookup.walk(PropertyVisitRule.create(path, new LogPropertyCollector(this, attribute, value)));
        if (value[0] == null) {
            return;
        }

        // ObjectUtils.equals treats two nulls as equal. A difference only counts and logs a
        // warning; nothing is changed.
        if (!ObjectUtils.equals(attribute.getValue(), value[0])) {
            ++overwriteCount;
            Check.getLogger().warn(this.context.getWorkingCopy().getAttributesFile() + " overwrites '" + attribute.getKey() + "' attribute setting for " + path);
        }
    }

    /**
     * Resolves one component at a time, so "a/b" first finds "a" in root and then "b" inside it.
     * "" yields root and a missing component yields null, but a found component that is not a TREE
     * fails the check.
     */
    private EmptyCommitFactory lookupTree(EmptyCommitFactory root, String path) {
        EmptyCommitFactory submoduleTree;
        if ("".equals(path)) {
            submoduleTree = root;
        } else {
            submoduleTree = this.lookupTree(root, PathUtils.parentPath(path));
            if (submoduleTree == null) {
                return submoduleTree;
            }

            SubmoduleRecord submoduleRecord = submoduleTree.findChild(PathUtils.baseName(path));
            if (submoduleRecord == null) {
                return null;
            }

            Check.check(submoduleRecord.getState() == NodeKind.TREE);
            submoduleTree = (EmptyCommitFactory)submoduleRecord;
        }

        return submoduleTree;
    }

    /**
     * Collects, per directory key, the attribute names the predicate matches, then deletes
     * key/name for each and climbs toward the root. If "a/b/svnc_x" is alone in "a/b", the file
     * goes and then "b" is removed from "a". The climb stops at the first parent that still has
     * entries or cannot be found.
     */
    private void removeMatchingEntries(String path, PathPredicate matcher, boolean invert) throws RepoException {
        PatternFilter attributeNames = new RecursiveAwarePathFilter(this, path, invert, matcher);
        this.operations.walk(attributeNames);
        Map matches = attributeNames.getMatches();
        Iterator keys = matches.keySet().iterator();

        while (keys.hasNext()) {
            String key = (String)keys.next();
            Iterator values = ((List)matches.get(key)).iterator();

            while (values.hasNext()) {
                String attributeName = (String)values.next();
                String value = joinPath(key, attributeName);

                // remove the attribute file and then every parent directory left empty
                while (value != null && value.length() > 0) {
                    String parentPath = PathUtils.parentPath(value);
                    EmptyCommitFactory parentTree = this.lookupTree(this.rootTree, parentPath);
                    if (parentTree == null) {
                        break;
                    }

                    String baseName = PathUtils.baseName(value);
                    parentTree.removeByName(baseName);
                    if (parentTree.size() > 0) {
                        break;
                    }

                    value = parentPath;
                }
            }
        }

    }

    /**
     * Skips names the handler does not accept. A SET value means the property lives in a blob file
     * named after the attribute inside the directory context. Other values are base64 when they
     * begin with the marker and URL-encoded text otherwise. Decoding failures are logged and the
     * property is dropped.
     */
    void emitPropertyValue(Attribute attribute, String context, PropertySink handler) throws RepoException {
        String attributeName = attribute.getKey();
        String name = fromAttributeName(attributeName);
        if (!handler.accepts(name)) {
            return;
        }

        AttributeState value = attribute.getValue();
        if (value != AttributeState.SET) {
            String strValue = value.getKey();
            String decodedValue;
            if (!strValue.startsWith("base64encoded:")) {
                // Undoes the backslash added by addPropertyRule, so "\base64encoded:..." is
                // URL-decoded as text that starts with the marker.
                if (strValue.startsWith("\\base64encoded:")) {
                    strValue = strValue.substring(1);
                }

                try {
                    decodedValue = EncodingUtils.urlDecode(strValue);
                } catch (AttributeException e) {
                    Check.getLogger().error(e.getMessage(), e);
                    return;
                }

                handler.receive(name, SVNPropertyValue.create(decodedValue));
            } else {
                try {
                    // Skips the 14-character marker before decoding, and the result is passed on
                    // as a bytes value.
                    byte[] decodedBytes = EncodingUtils.base64Decode(strValue.substring("base64encoded:".length()));
                    handler.receive(name, SVNPropertyValue.create(name, decodedBytes));
                } catch (AttributeException e) {
                    Check.getLogger().error(e.getMessage(), e);
                }
            }

        } else {
            String filePath = joinPath(context, attributeName);
            EmptyCommitFactory parentTree = this.lookupTree(this.rootTree, PathUtils.parentPath(filePath));
            SubmoduleRecord record = null;
            if (parentTree != null) {
                record = parentTree.findChild(PathUtils.baseName(filePath));
            }

            // Only a FILE entry is read. A missing directory, a missing entry or another kind is
            // logged, and no property is emitted.
            if (record != null && record.getState() == NodeKind.FILE) {
                ObjectRef fileRef = record.getCommit();
                if (fileRef == null) {
                    Check.getLogger().warn("Attribute file blob for " + filePath + " not found.");
                    return;
                }

                byte[] blobBytes = this.context.readBlob(fileRef);
                handler.receive(name, SVNPropertyValue.create(name, blobBytes));
            } else {
                Check.getLogger().warn("Attribute file " + filePath + " not found, though it should be present according to .gitattributes.");
            }

        }
    }

    private static EmptyCommitFactory lookupTreeNode(EmptyCommitFactory root, String path) {
        return "".equals(path) ? root : (EmptyCommitFactory) Check.requireNonNull(lookupTreeNode(root, PathUtils.parentPath(path)).findChild(PathUtils.baseName(path)));
    }

    /**
     * Plain concatenation, so an empty context gives "/" followed by the name.
     */
    private static String joinPath(String context, String attributeName) {
        return context + "/" + attributeName;
    }

    /**
     * svn:keywords and svn:needs-lock become svn_keywords and svn_needs-lock without escaping.
     * Other svn: names get svn_ plus the escaped rest, and all other names get svnc_ plus the
     * escaped whole name.
     */
    private static String toAttributeName(String value) {
        if (value.equals("svn:keywords")) {
            return "svn:keywords".replace(":", "_");
        } else if (value.equals("svn:needs-lock")) {
            return "svn:needs-lock".replace(":", "_");
        } else {
            return value.startsWith("svn:") ? "svn_" + EncodingUtils.escapeName(value.substring("svn:".length())) : "svnc_" + EncodingUtils.escapeName(value);
        }
    }

    static boolean isSvnAttributeName(String name) {
        return name.startsWith("svn_") || name.startsWith("svnc_");
    }

    /**
     * Inverse of toAttributeName; it returns null for a name with neither prefix.
     */
    static String fromAttributeName(String value) throws AttributeException {
        if (value.equals("svn:keywords".replace(":", "_"))) {
            return "svn:keywords";
        } else if (value.equals("svn:needs-lock".replace(":", "_"))) {
            return "svn:needs-lock";
        } else {
            return value.startsWith("svn_") ? "svn:" + EncodingUtils.unescapeName(value.substring("svn_".length())) : (value.startsWith("svnc_") ? EncodingUtils.unescapeName(value.substring("svnc_".length())) : null);
        }
    }

    /**
     * Bytes are signed, so any byte of 0x80 or more is negative and counts as binary, as do tab
     * and newline. The UTF-8 bytes of "é" are therefore binary, and an empty array is not.
     */
    private static boolean isBinary(byte[] value) {
        byte[] bytes = value;
        int length = value.length;

        for(int i = 0; i < length; ++i) {
            byte strValue = bytes[i];
            if (strValue < 32 || strValue > 127) {
                return true;
            }
        }

        return false;
    }
}
