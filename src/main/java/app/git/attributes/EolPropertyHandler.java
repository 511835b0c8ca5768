/*
 * Translates Subversion svn:eol-style and svn:mime-type properties into text, eol and svneol
 * attribute rules, and back again, while a tree is edited. Property changes arrive through
 * onProperty and onUpdate and wait in per-path maps, and onPrepare marks added paths. onCheckout
 * later consumes the pending entries for the direct children of a directory: it sniffs each blob's
 * content, may replace the blob with an LF-normalized one, and records the resulting attribute
 * rules. getProperties runs the other way, deriving both properties from the attribute rules for a
 * path and caching them until that path is checked out again. filterContent uses the same
 * attributes to wrap a blob's content stream, and filterEntries turns auto-property mappings into
 * attribute lines.
 */
package app.git.attributes;

import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.IoUtils;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.soldevel.SpillableBuffer;
import app.repo.tree.EditContext;
import app.repo.tree.EmptyCommitFactory;
import app.attributes.Attribute;
import app.attributes.AttributeFile;
import app.attributes.AttributeSet;
import app.attributes.AttributeState;
import app.attributes.IgnorePattern;
import app.svn.autoprops.AutoProperty;
import app.svn.autoprops.ChangeListener;
import app.svn.autoprops.EntryFilter;
import eol.attributes.EolAttributeValue;
import eol.attributes.EolRule;
import eol.attributes.EolRuleTable;
import eol.attributes.EolStyle;
import eol.attributes.EscapeUtil;
import eol.attributes.MimeTypeValue;
import eol.attributes.ResolvedEolRule;
import eol.attributes.TextAttributeValue;
import app.soltato.eol.EolConvertingStream;
import app.errors.RepoException;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.apache.commons.lang.ObjectUtils;

/**
 * Edit handler that re-formats svn:eol-style and svn:mime-type in .gitattributes
 */
public class EolPropertyHandler extends AttributeMapper implements EntryFilter {

    /**
     * Repository access, used to open, write and classify blobs.
     */
    private final RepoContext repoContext;
    /**
     * Pending svn:eol-style values per path, filled by cacheProperty; a present key with a null
     * value means the property was cleared, which onCheckout handles differently from an absent
     * key.
     */
    private final Map<String, SVNPropertyValue> eolStyleValues;
    /**
     * Pending svn:mime-type values per path, with the same null-versus-absent meaning as the
     * eol-style map.
     */
    private final Map<String, SVNPropertyValue> mimeTypeValues;
    /**
     * Properties derived by getProperties, reused only when both caches hold the path; onCheckout
     * drops the path's entries so they are rebuilt from the new rules.
     */
    private final Map<String, SVNPropertyValue> eolStyleCache;
    private final Map<String, SVNPropertyValue> mimeTypeCache;
    /**
     * Memoized shouldNormalize results per path, dropped by onPrepare and onCheckout so a changed
     * blob is classified again.
     */
    private final Map<String, Boolean> autoCrlfCache;
    /**
     * Paths announced through onPrepare; onCheckout handles them even when no property change is
     * pending, reading their current properties through getProperties.
     */
    private final Set<String> addedPaths;

    public EolPropertyHandler(RepoContext repoContext,
                              EmptyCommitFactory emptyCommitFactory) throws RepoException {
        super(repoContext, emptyCommitFactory);
        this.repoContext = repoContext;
        // Each map starts empty and fills as edit callbacks arrive.
        eolStyleValues = new HashMap<String, SVNPropertyValue>();
        mimeTypeValues = new HashMap<String, SVNPropertyValue>();
        eolStyleCache = new HashMap<String, SVNPropertyValue>();
        mimeTypeCache = new HashMap<String, SVNPropertyValue>();
        autoCrlfCache = new HashMap<String, Boolean>();
        addedPaths = new HashSet<String>();
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    @Override
    public boolean handles(String propertyName) {
        // Only these two names are claimed; cacheProperty ignores any other name in the same way.
        return SVNProperty.EOL_STYLE.equals(propertyName) || SVNProperty.MIME_TYPE.equals(propertyName);
    }

    @Override
    public void onCheckout(EditContext editContext, String path) throws RepoException {
        // Candidates are the union of paths with a pending eol-style value, a pending mime-type
        // value or an add mark, deduplicated by the set.
        final Set<String> propertyPaths = new HashSet<String>();
        propertyPaths.addAll(eolStyleValues.keySet());
        propertyPaths.addAll(mimeTypeValues.keySet());
        propertyPaths.addAll(addedPaths);

        for (String propertyPath : propertyPaths) {
            if (!PathUtils.isPathPrefix(propertyPath, path, true)) {
                continue;
            }
            final boolean updateEolStyle = eolStyleValues.containsKey(propertyPath);
            final boolean updateMimeType = mimeTypeValues.containsKey(propertyPath);
            final String relativePath = PathUtils.relativize(path, propertyPath);
            // A slash in the relative path means the candidate lies deeper than one level, e.g.
            // checking out "a" with candidate "a/b/c.txt" gives "b/c.txt"; its pending values are
            // dropped and it is not handled in this call.
            if (relativePath.contains("/")) {
                eolStyleValues.remove(propertyPath);
                mimeTypeValues.remove(propertyPath);
                continue;
            }
            // An empty relative path is the directory itself, which gets no eol attributes.
            if (relativePath.length() == 0) {
                eolStyleValues.remove(propertyPath);
                mimeTypeValues.remove(propertyPath);
                continue;
            }
            // Positions the edit context on the child entry so getEntry and getProperties see that
            // file; non-blob entries get no attributes.
            editContext.setName(relativePath);
            SubmoduleRecord submodule = editContext.getEntry();
            if (!submodule.getState().isBlob()) {
                eolStyleValues.remove(propertyPath);
                mimeTypeValues.remove(propertyPath);
                continue;
            }
            final SVNPropertyValue eolStyleValue;
            // A pending key wins even when its value is null, as after onUpdate; only paths
            // without a pending value fall back to the properties derived from the current
            // attributes.
            if (updateEolStyle) {
                eolStyleValue = eolStyleValues.get(propertyPath);
            } else {
                eolStyleValue = getProperties(editContext, propertyPath).get(SVNProperty.EOL_STYLE);
            }

            final SVNPropertyValue mimeTypeValue;
            if (updateMimeType) {
                mimeTypeValue = mimeTypeValues.get(propertyPath);
            } else {
                mimeTypeValue = getProperties(editContext, propertyPath).get(SVNProperty.MIME_TYPE);
            }
            // The default rule table maps the Subversion eol style and MIME type to the text and
            // eol attribute values that express them.
            EolStyle svnEolStyle = EolStyle.fromName(SVNPropertyValue.getPropertyAsString(eolStyleValue));
            MimeTypeValue mimeType = MimeTypeValue.fromMimeType(SVNPropertyValue.getPropertyAsString(mimeTypeValue));
            EolRuleTable eolRules = EolRuleTable.getDefault();
            EolRule rule = eolRules.ruleFor(svnEolStyle, mimeType);
            TextAttributeValue textMode = rule.getTextAttribute();
            EolAttributeValue eolStyle = rule.getEolAttribute();

            // Re-positions the context before reading the entry, because getProperties above was
            // called with the same context.
            editContext.setName(relativePath);

            // Content sniffing can turn the requested mode into UNSET for binary content or
            // inconsistent line endings, in which case eol becomes UNDEF; otherwise the entry may
            // now point to an LF-normalized blob.
            textMode = resolveTextMode(editContext.getEntry(), textMode, svnEolStyle);
            if (textMode == TextAttributeValue.UNSET) {
                eolStyle = EolAttributeValue.UNDEF;
            }
            Boolean allowed = null;
            // Rule for the table's original text and eol values, before sniffing changed them; it
            // decides below whether autocrlf detection matters.
            EolRule primaryRule = eolRules.ruleFor(rule.getTextAttribute(), rule.getEolAttribute());
            // For SET the possibly normalized blob is classified, and when isBinaryBlob reports
            // false the mode is relaxed to AUTO; the result stays in allowed so the autocrlf step
            // knows this branch ran.
            if (textMode == TextAttributeValue.SET) {
                if (allowed == null) {
                    allowed = BranchResolver.isBinaryBlob(
                            repoContext.getRepository(), editContext.getEntry().getCommit());
                }
                if (!allowed) {
                    textMode = TextAttributeValue.AUTO;
                }
            }
            AttributeState text = TextAttributeValue.toAttribute(textMode);
            AttributeState eol = EolAttributeValue.toAttribute(eolStyle);
            addAttributeRule(propertyPath, "text", text);
            addAttributeRule(propertyPath, "eol", eol);
            // Autocrlf detection runs only when the SET branch did not run (allowed is still null)
            // and the original rule converts line endings; otherwise autoCrLf is false.
            boolean sniffText = allowed == null && primaryRule.needsConversion();
            Boolean autoCrLf = sniffText ? shouldNormalize(propertyPath, editContext.getEntry()) : false;
            // lenient holds only when both raw values are strings, the eol name is valid, the MIME
            // type is canonical and the table confirms that the final text, eol and autocrlf
            // choices reproduce them; toStringValue yields null for absent or binary values.
            boolean lenient = EolStyle.isValidName(toStringValue(eolStyleValue))
                    && MimeTypeValue.isCanonical(toStringValue(mimeTypeValue))
                    && eolRules.matches(svnEolStyle, mimeType, textMode, eolStyle, autoCrLf);

            // svneol carries the raw property values, and getProperties decodes them back whenever
            // this attribute is not UNSET.
            AttributeState svnEol = EscapeUtil.attributeFor(
                    toStringValue(eolStyleValue), toStringValue(mimeTypeValue), lenient);
            addAttributeRule(propertyPath, "svneol", svnEol);
            Check.getLogger().log(
                    "For " + propertyPath + " \"text\" and \"eol\"" +
                    " are set to \"" + textMode + "\" and \"" + eolStyle + "\" because " + (updateEolStyle ?
                    SVNProperty.EOL_STYLE + " was changed to " + eolStyleValue +
                    (eolStyleValue == null ? " or the file was added" : "") : "") + (updateEolStyle && updateMimeType ?
                    "; and " : "") + (updateMimeType ? SVNProperty.MIME_TYPE + " was changed to " + mimeTypeValue +
                    (mimeTypeValue == null ? " or the file was added" : "") : ""));
            // Resolved rules mirror the three attribute rules; every per-path map entry is then
            // dropped so the path is not processed again and getProperties recomputes from the new
            // rules.
            addResolvedRule(propertyPath, new Attribute("text", text));
            addResolvedRule(propertyPath, new Attribute("eol", eol));
            addResolvedRule(propertyPath, new Attribute("svneol", svnEol));
            eolStyleValues.remove(propertyPath);
            mimeTypeValues.remove(propertyPath);
            autoCrlfCache.remove(propertyPath);
            addedPaths.remove(propertyPath);
            eolStyleCache.remove(propertyPath);
            mimeTypeCache.remove(propertyPath);
        }
    }

    @Override
    public Map<String, SVNPropertyValue> getProperties(EditContext editContext,
                                                       String path) throws RepoException {
        // Non-blob entries report NO_PROPERTIES without consulting any cache.
        SubmoduleRecord submodule = editContext.getEntry();
        if (!submodule.getState().isBlob()) {
            return SubmoduleRecord.NO_PROPERTIES;
        }
        final SVNPropertyValue eolStyle;
        final SVNPropertyValue mimeType;
        // The cache is used only when both values are present for the path.
        if (eolStyleCache.containsKey(path) && mimeTypeCache.containsKey(path)) {
            eolStyle = eolStyleCache.get(path);
            mimeType = mimeTypeCache.get(path);
        } else {
            AttributeSet attributes = new AttributeSet();
            // addHandlerRule collects the attribute rules that apply to path into the fresh set.
            addHandlerRule(path, attributes);
            final AttributeState svnEol = attributes.getSvnEolOrDefault();
            // Without an svneol attribute, the properties are inferred from text and eol through
            // the rule table; autocrlf is sniffed only for an entry with a commit whose rule
            // converts line endings, and shouldNormalize memoizes the result.
            if (svnEol == AttributeState.UNSET) {
                AttributeState text = attributes.getTextOrDefault();
                AttributeState eol = attributes.getEolOrDefault();
                EolRule rule = EolRuleTable.getDefault().ruleFor(TextAttributeValue.fromAttribute(text),
                        EolAttributeValue.fromAttribute(eol));
                boolean autoCrLf = false;
                if (submodule.getCommit() != null && rule.needsConversion()) {
                    autoCrLf = shouldNormalize(path, submodule);
                }
                ResolvedEolRule result = rule.resolve(autoCrLf);
                eolStyle = SVNPropertyValue.create(result.getEolStyle().getName());
                mimeType = SVNPropertyValue.create(result.getMimeType().getMimeType());
                eolStyleCache.put(path, eolStyle);
                mimeTypeCache.put(path, mimeType);
            } else {
                // An explicit svneol attribute is decoded into its eol and mode parts instead.
                eolStyle = SVNPropertyValue.create(EscapeUtil.getEolPart(svnEol));
                mimeType = SVNPropertyValue.create(EscapeUtil.getModePart(svnEol));
                eolStyleCache.put(path, eolStyle);
                mimeTypeCache.put(path, mimeType);
            }
        }
        // Absent values are left out of the returned map rather than stored as null.
        Map<String, SVNPropertyValue> props = new HashMap<String, SVNPropertyValue>();
        if (eolStyle != null) {
            props.put(SVNProperty.EOL_STYLE, eolStyle);
        }
        if (mimeType != null) {
            props.put(SVNProperty.MIME_TYPE, mimeType);
        }
        return props;
    }

    @Override
    public void onProperty(EditContext editContext, String path, String property,
                           SVNPropertyValue value) throws RepoException {
        // Properties of non-blob entries are ignored; blob changes wait in the pending maps until
        // onCheckout.
        if (!editContext.getEntry().getState().isBlob()) {
            return;
        }
        cacheProperty(path, property, value);
    }

    /**
     * Null entries count as pending changes, so onCheckout uses null for both properties instead
     * of the derived ones.
     */
    @Override
    public void onUpdate(EditContext editContext, String path) {
        // Mark both properties of the path as cleared
        cacheProperty(path, SVNProperty.EOL_STYLE, null);
        cacheProperty(path, SVNProperty.MIME_TYPE, null);
    }

    @Override
    public void onRemove(EditContext editContext, String path) throws RepoException {
        // Registers an EolAttributeMatcher bound to this handler for the removed path.
        addMatcherRule(path, new EolAttributeMatcher(this), true);
    }

    @Override
    public void onPrepare(EditContext editContext, String path) {
        // The add mark makes onCheckout resolve the path even without property events, and
        // dropping the memoized autocrlf result forces the new blob to be classified again.
        addedPaths.add(path);
        autoCrlfCache.remove(path);
    }

    @Override
    public InputStream filterContent(EditContext editContext,
                                     String dirname,
                                     InputStream committedFile) throws RepoException {
        String filename = editContext.getEntry().getUrl();
        // The path is the directory joined with the entry's URL; getProperties also fills its
        // caches here.
        Map<String, SVNPropertyValue> props = getProperties(editContext, PathUtils.joinPath(dirname, filename));
        AttributeSet attributes = new AttributeSet();
        addHandlerRule(PathUtils.joinPath(dirname, filename), attributes);
        TextAttributeValue textMode = TextAttributeValue.fromAttribute(attributes.getTextOrDefault());
        // AUTO is resolved here: when isAutoProp reports true (the entry has a commit that
        // isBinaryBlob accepts) the mode becomes UNSET, otherwise SET.
        if (textMode == TextAttributeValue.AUTO) {
            if (isAutoProp(editContext.getEntry())) {
                textMode = TextAttributeValue.UNSET;
            } else {
                textMode = TextAttributeValue.SET;
            }
        }
        return EscapeUtil.wrapStream(committedFile, textMode, EolStyle.fromName(SVNPropertyValue.getPropertyAsString(
                props.get(SVNProperty.EOL_STYLE))));
    }

    /**
     * Serializes the list of svn:eol-style and svn:mime-type properties in the format below:
     * path text eol svneol*
     *
     * @param listener the list of changed entries
     * @return the list of attribute rule entries
     */
    public List<AttributeFile> filterEntries(ChangeListener listener) {
        // First pass keeps, per git path, the last eol-style and mime-type values; patterns that
        // are not name-only get a leading slash, e.g. "docs/a.txt" becomes "/docs/a.txt" while
        // "*.txt" stays as is, and other property names are skipped.
        Map<String, SVNPropertyValue> eolStyles = new HashMap<String, SVNPropertyValue>();
        Map<String, SVNPropertyValue> mimeTypes = new HashMap<String, SVNPropertyValue>();
        for (AutoProperty entry : (List<AutoProperty>) listener.getMappings()) {
            IgnorePattern pattern = entry.getMatcher();
            String gitPath = pattern.getPattern();
            if (!pattern.isNameOnly()) {
                gitPath = "/" + gitPath;
            }
            final Map<String, SVNPropertyValue> target;
            if (entry.getName().equals(SVNProperty.EOL_STYLE)) {
                target = eolStyles;
            } else if (entry.getName().equals(SVNProperty.MIME_TYPE)) {
                target = mimeTypes;
            } else {
                continue;
            }
            target.put(gitPath, entry.getValue());
        }
        // Second pass keeps each distinct path in listener order, including paths whose mappings
        // carry only other properties; those get null for both values.
        List<String> pathList = new ArrayList<String>(eolStyles.size() + mimeTypes.size());
        for (AutoProperty entry : (List<AutoProperty>) listener.getMappings()) {
            String gitPath = (entry.getMatcher().isNameOnly() ? "" : "/") + entry.getMatcher().getPattern();
            if (!pathList.contains(gitPath)) {
                pathList.add(gitPath);
            }
        }
        List<AttributeFile> result = new ArrayList<AttributeFile>(pathList.size());
        for (String path : pathList) {
            SVNPropertyValue propertyValue = eolStyles.get(path);
            SVNPropertyValue mimeType = mimeTypes.get(path);
            String eolStyle = SVNPropertyValue.getPropertyAsString(propertyValue);
            String mimeTypeStr = SVNPropertyValue.getPropertyAsString(mimeType);
            // The rule table picks text and eol for each path; lenient comes from matches with
            // autocrlf false, since no file content is available here.
            final EolRuleTable eolRules = EolRuleTable.getDefault();
            EolStyle svnEolStyle = EolStyle.fromName(eolStyle);
            MimeTypeValue parsedMimeType = MimeTypeValue.fromMimeType(mimeTypeStr);
            EolRule rule = eolRules.ruleFor(svnEolStyle, parsedMimeType);
            boolean lenient = eolRules.matches(svnEolStyle, parsedMimeType, false);

            AttributeState text = TextAttributeValue.toAttribute(rule.getTextAttribute());
            AttributeState eol = EolAttributeValue.toAttribute(rule.getEolAttribute());
            AttributeState svnEol = EscapeUtil.attributeFor(eolStyle, mimeTypeStr, lenient);
            if (svnEol == null) {
                if (rule.needsConversion() ||
                        !ObjectUtils.equals(eolStyle, rule.resolve(false).getEolStyle().getName()) ||
                        !ObjectUtils.equals(mimeTypeStr, rule.resolve(false).getMimeType().getMimeType())) {
                    svnEol = EscapeUtil.attributeFor(eolStyle, mimeTypeStr, lenient);
                }
            }
            Attribute textAttr = new Attribute("text", text);
            Attribute eolAttr = new Attribute("eol", eol);
            Attribute svnEolAttr = new Attribute("svneol", svnEol);
            // Each line reads "path text eol svneol"; only the "*" pattern drops the svneol part,
            // and only when svnEol is null.
            result.add(new AttributeFile(path + " " + textAttr + " " + eolAttr +
                    (svnEol != null ? (" " + svnEolAttr) :
                            ("*".equals(path) ? "" : " " + svnEolAttr))));
        }
        return result;
    }

    @Override
    protected Set<String> readIgnoreSet(String directory) {
        // An empty set is returned for every directory.
        return Collections.emptySet();
    }

    @Override
    protected void writeIgnoreFile(EditContext editContext, String path) {
    }

    /**
     * Resolves the actual text mode by analyzing file contents. If the content is binary
     * or its line endings don't match the specified eol style, then the method
     * switches to binary mode by returning a "-text" value. Otherwise the normalized
     * content is stored as the file's object
     *
     * @param submodule   the file
     * @param explicit    the specified text mode
     * @param svnEolStyle the specified eol style
     * @return the actual text mode
     */
    public TextAttributeValue resolveTextMode(SubmoduleRecord submodule, TextAttributeValue explicit,
                                    EolStyle svnEolStyle) throws RepoException {
        // UNDEF and UNSET need no content check, so the blob is not read.
        if (explicit == TextAttributeValue.UNDEF || explicit == TextAttributeValue.UNSET) {
            return explicit;
        }
        // Detect eol and convert to normalize
        ObjectRef object = Check.requireNonNull(submodule.getCommit());
        InputStream inputStream = repoContext.openBlob(object);
        // The detector sits under the LF converter, so it sees the original line endings while the
        // buffer receives LF-normalized bytes; its answers are complete only after copyStream has
        // read the whole blob.
        EolDetector2 eolDetector = new EolDetector2(inputStream);
        EolConvertingStream convertingStream = new EolConvertingStream(eolDetector, EolAttributeValue.LF);
        SpillableBuffer contents = new SpillableBuffer();
        try {
            copyStream(convertingStream, contents);
            // Example: NATIVE maps to LF, so a file whose only line endings are CRLF mismatches
            // and becomes UNSET, as does any mixed file; a file without line endings passes, and
            // toEolStyle is evaluated only for files that have line endings and are not mixed.
            if (BranchResolver.isBinaryBlob(repoContext.getRepository(), object) ||
                    (eolDetector.hasEol() &&
                            (eolDetector.isMixed() || eolDetector.getEolStyle() != toEolStyle(svnEolStyle)))) {
                return TextAttributeValue.UNSET;
            }
            // Text content is stored as a new blob and the entry now refers to it, so the
            // isBinaryBlob check in onCheckout sees the normalized object.
            ObjectRef normalizedObject = readRepoFile(contents);
            submodule.setCommit(normalizedObject);
            return explicit;
        } finally {
            // The buffer is disposed on every exit, including the UNSET return and exceptions.
            contents.dispose();
        }
    }

    private String toStringValue(SVNPropertyValue propertyValue) {
        // Returns null for null or non-string values, so binary values never reach the name
        // checks.
        if (propertyValue == null || !propertyValue.isString()) {
            return null;
        }
        return SVNPropertyValue.getPropertyAsString(propertyValue);
    }

    private void copyStream(InputStream inputStream, OutputStream outputStream) throws RepoException {
        try {
            IoUtils.copyStream(inputStream, outputStream);
        } finally {
            IoUtils.closeQuietly((Closeable) inputStream);
            IoUtils.closeQuietly(outputStream);
        }
    }

    private ObjectRef readRepoFile(SpillableBuffer contents) throws RepoException {
        // The buffer's size is passed with its stream to writeBlobStream, and the stream is closed
        // after the write.
        InputStream inputStream = contents.openStream(false);
        try {
            return repoContext.writeBlobStream(inputStream, contents.getSize());
        } finally {
            IoUtils.closeQuietly((Closeable) inputStream);
        }
    }

    /**
     * Converts the value to EolSyle
     *
     * @param eolStyle the EOL style
     * @return EolAttributeValue
     */
    private EolAttributeValue toEolStyle(EolStyle eolStyle)
            throws IllegalArgumentException {
        // NATIVE and LF both map to LF, matching the LF-normalized content; any other style throws
        // IllegalArgumentException, which reaches callers of resolveTextMode.
        switch (eolStyle) {
            case NATIVE:
            case LF:
                return EolAttributeValue.LF;
            case UNSET:
                return EolAttributeValue.UNSET;
            case CRLF:
                return EolAttributeValue.CRLF;
            default:
                throw new IllegalArgumentException("Unsupported svn:eol-style value \"" + eolStyle + "\"");
        }
    }

    /**
     * Returns {@code true} if auto crlf should be applied to the file
     *
     * @param path         the file path
     * @param submodule the file specs
     * @return {@code true} if auto crlf should be applied
     * @throws RepoException if a Git error occurs
     */
    private boolean shouldNormalize(String path, SubmoduleRecord submodule) throws RepoException {
        // The first computed value for a path is reused until onPrepare or onCheckout removes it.
        Boolean autoCrlf = autoCrlfCache.get(path);
        if (autoCrlf != null) {
            return autoCrlf;
        }
        boolean shouldNormalize = isAutoProp(submodule);
        autoCrlfCache.put(path, shouldNormalize);
        return shouldNormalize;
    }

    /**
     * Returns {@code true} if the file has a commit and {@link BranchResolver} accepts it
     *
     * @param submodule the source file
     * @return {@code false} if the file has no commit, else the result of {@link BranchResolver}
     * @throws RepoException if a Git error occurs
     */
    private boolean isAutoProp(SubmoduleRecord submodule) throws RepoException {
        ObjectRef object = submodule.getCommit();
        if (object == null) {
            return false;
        }
        return BranchResolver.isBinaryBlob(repoContext.getRepository(), object);
    }

    private void cacheProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
        // Only the two handled names are stored; a null value is kept as a pending clear.
        if (SVNProperty.EOL_STYLE.equals(propertyName)) {
            eolStyleValues.put(path, propertyValue);
        } else if (SVNProperty.MIME_TYPE.equals(propertyName)) {
            mimeTypeValues.put(path, propertyValue);
        }
    }
}
