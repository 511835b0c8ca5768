/*
 * Turns a walk over two trees into calls on an SVN DeltaEditor: BaseEditor invokes one callback
 * per changed directory or file, and each callback reports progress, then emits the matching open,
 * add, property, text-delta, delete or close calls. A TraversalFilter decides which entries are
 * left out; while it is active, add, update and delete callbacks return early and closeDirectory
 * or skipDirectory exit it. The changed flag records whether a real change was emitted, and
 * getRevision picks the base or target revision by whether a target prefix is set. Changes SVN
 * cannot express abort the edit and throw.
 */
package app.soldevel;

import app.attributes.AttributeSet;
import app.attributes.AttributeWalkList;
import app.attributes.PropertyVisitRule;
import app.bridge.fetch.DeltaEditor;
import app.bridge.fetch.ExceptionMappingEditor;
import app.bridge.fetch.TraversalFilter;
import app.svn.autoprops.PropertyComputer;
import app.repo.tree.BaseEditor;
import app.repo.tree.EditContext;
import app.repo.tree.ReplayWrapper;
import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.ChangeKind;
import app.repo.ops.CommitPair;
import app.repo.ops.ObjectRef;
import app.repo.ops.ProgressMonitor;
import app.repo.ops.SubmoduleRecord;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

public class SvnDeltaEditor extends BaseEditor {

	private final DeltaEditor svnEditor;

	private final String targetPrefix;
	private final long baseRevision;
	private final long targetRevision;

	private final RepoContext settings;

	/**
	 * Maps an entry name to its copy-source path, relative to the target prefix or root path;
	 * entries absent from it are added without history.
	 */
	private final Map pathMap;

	private final Branch rootBranch;

	private final PropertyComputer propertyComputer;

	private final List ignoredPaths;

	private final List addedPaths;
	private final List removedPaths;

	private final EditContext leftEditor, rightEditor;

	private final String rootPath;
	private final TraversalFilter filter;
	private ProgressMonitor reporter;
	/**
	 * Set by any emitted property, text, add or delete change; opening a directory or an unchanged
	 * file alone leaves it false.
	 */
	private boolean changed;

	public SvnDeltaEditor(RepoContext settings, DeltaEditor svnEditor, String rootPath, String targetPrefix, long baseRevision, long targetRevision, Map pathMap,
			TraversalFilter filter, Branch rootBranch, PropertyComputer propertyComputer, List ignoredPathsList, List addedPathsList, List removedPathsList,
			EditContext leftEditContext, EditContext rightEditContext, ProgressMonitor monitor) {
		super(rootPath);

		this.rootPath = rootPath;
		this.svnEditor = svnEditor;
		this.targetPrefix = targetPrefix;
		this.baseRevision = baseRevision;
		this.settings = settings;
		this.targetRevision = targetRevision;
		this.pathMap = pathMap;
		this.rootBranch = rootBranch;
		this.propertyComputer = propertyComputer;
		this.ignoredPaths = ignoredPathsList;
		this.addedPaths = addedPathsList;
		this.removedPaths = removedPathsList;
		this.leftEditor = leftEditContext;
		this.rightEditor = rightEditContext;

		this.reporter = monitor;
		this.filter = filter;

		this.changed = false;
	}

	@Override
	protected void updateDirectory(String path, String dirName, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		// An entry the filter accepts, or any entry while it is already active, enters the filter
		// and is skipped; for directories the matching exit comes from closeDirectory or
		// skipDirectory.
		if (filter.isActive() || filter.accepts(rootBranch, entry.getName(), false)) {
			filter.enter();
			return;
		}

		// The walk's root (depth 0) is never opened here, and closeDirectory skips closeDir under
		// the same test so the two stay balanced.
		if (entry.getBase() != 0) {
			reporter.report(baseRevision, path, true, ChangeKind.OPEN_DIR, -1);
			this.svnEditor.openDir(path, getRevision());
		}

		Map propsBefore = from.getProperties();
		Map propsAfter = to.getProperties();

		// Keys present before are sent when their value differs; a key missing afterwards gets
		// null from get, and that null is what is sent.
		for (Iterator it = propsBefore.keySet().iterator(); it.hasNext();) {

			String key = (String) it.next();
			SVNPropertyValue prevValue = (SVNPropertyValue) propsBefore.get(key);
			SVNPropertyValue newValue = (SVNPropertyValue) propsAfter.get(key);

			if (!ObjectUtils.equals(prevValue, newValue)) {
				reporter.report(baseRevision, path, true, ChangeKind.DIR_PROP, -1);
				this.svnEditor.changeDirProperty(key, newValue);
				this.changed = true;
			}
		}

		// Keys present only afterwards are new and always sent; keys in both were handled by the
		// first loop.
		for (Iterator it = propsAfter.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (propsBefore.containsKey(key)) {
				continue;
			}

			SVNPropertyValue newValue = (SVNPropertyValue) propsAfter.get(key);
			reporter.report(baseRevision, path, true, ChangeKind.DIR_PROP, -1);
			this.svnEditor.changeDirProperty(key, newValue);
			this.changed = true;

		}
	}

	@Override
	protected void updateFile(String path, String dirName, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		if (filter.isActive() || filter.accepts(rootBranch, entry.getName(), false)) {
			filter.enter();
			return;
		}

		reporter.report(baseRevision, path, true, ChangeKind.OPEN_FILE, -1);
		this.svnEditor.openFile(path, getRevision());

		Map propsBefore = from.getProperties();
		Map propsAfter = to.getProperties();

		for (Iterator it = propsBefore.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();

			// svn:executable is neither compared nor sent when BranchResolver.canExecute rejects
			// the settings.
			if (key.equals("svn:executable") && !BranchResolver.canExecute(this.settings)) { //$NON-NLS-1$
				continue;
			}

			SVNPropertyValue prevValue = (SVNPropertyValue) propsBefore.get(key);
			SVNPropertyValue newValue = (SVNPropertyValue) propsAfter.get(key);

			if (!ObjectUtils.equals(prevValue, newValue)) {
				reporter.report(baseRevision, path, true, ChangeKind.FILE_PROP, -1);
				this.svnEditor.changeFileProperty(path, key, newValue);
				this.changed = true;
			}
		}

		for (Iterator it = propsAfter.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();

			if (key.equals("svn:executable") && !BranchResolver.canExecute(this.settings)) { //$NON-NLS-1$
				continue;
			}

			if (propsBefore.containsKey(key)) {
				continue;
			}

			reporter.report(baseRevision, path, true, ChangeKind.FILE_PROP, -1);
			SVNPropertyValue newValue = (SVNPropertyValue) propsAfter.get(key);
			this.svnEditor.changeFileProperty(path, key, newValue);
			this.changed = true;

		}

		String checkSum;

		ObjectRef objectBefore = from.getCommit();

		ObjectRef objectAfter = to.getCommit();
		// Equal object ids can still count as changed when EOL or text attributes differ, see
		// hasContentChanged.
		if (hasContentChanged(entry.getName(), objectBefore, objectAfter)) {

			reporter.report(baseRevision, path, true, ChangeKind.TEXT_CHANGE, -1);

			checkSum = sendFileDelta(this.svnEditor, path, entry, objectBefore, objectAfter);

			this.changed = true;
		} else {
			// No delta is sent, but closeFile still needs a checksum, here the one of the
			// unchanged base content.
			checkSum = readBaseText(entry);
		}

		this.svnEditor.closeFile(path, checkSum);
	}

	@Override
	protected void addDirectory(String path, String dirName, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		if (filter.isActive() || filter.accepts(rootBranch, entry.getName(), false)) {
			filter.enter();
			return;
		}

		// An add requires one side to be missing; otherwise a RepoException is thrown before
		// anything is sent.
		assertDiffSupported(entry.getName(), this.pathMap, from, to);

		long revision = -1;
		String mappedPath = (String) this.pathMap.get(entry.getName());
		if (mappedPath != null) {
			// Example: a mapping "b" to "a" with no target prefix and root path "trunk" copies
			// from PathUtils.joinPath("trunk", "a") at the base revision; without a mapping the
			// copy source stays null and the revision -1.
			String prefix = this.targetPrefix == null ? this.rootPath : this.targetPrefix;
			mappedPath = PathUtils.joinPath(prefix, mappedPath);

			revision = getRevision();
		}

		// An entry whose getBase() is 0 is not added, matching closeDirectory, which closes only
		// non-zero entries; its properties are still sent.
		if (entry.getBase() > 0) {
			reporter.report(baseRevision, path, true, ChangeKind.ADD_DIR, -1);
			this.svnEditor.addDir(path, mappedPath, revision);
		}

		// Added entries get their full property set from the PropertyComputer, not a diff against
		// the old side.
		Map props = this.propertyComputer.collectProperties(this.settings, entry.getName(), to);

		for (Iterator it = props.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			reporter.report(baseRevision, path, true, ChangeKind.DIR_PROP, -1);
			SVNPropertyValue value = (SVNPropertyValue) props.get(key);
			this.svnEditor.changeDirProperty(key, value);
		}

		this.changed = true;
	}

	@Override
	protected void addFile(String path, String dirName, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		if (filter.isActive() || filter.accepts(rootBranch, entry.getName(), false)) {
			filter.enter();
			return;
		}

		assertDiffSupported(entry.getName(), this.pathMap, from, to);

		long revision = -1;
		String mappedPath = (String) this.pathMap.get(entry.getName());
		if (mappedPath != null) {
			String prefix = this.targetPrefix == null ? this.rootPath : this.targetPrefix;
			mappedPath = PathUtils.joinPath(prefix, mappedPath);

			revision = getRevision();
		}

		reporter.report(baseRevision, path, true, ChangeKind.ADD_FILE, -1);

		this.svnEditor.addFile(path, mappedPath, revision);

		Map props = this.propertyComputer.collectProperties(this.settings, entry.getName(), to);

		for (Iterator it = props.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();

			if (key.equals("svn:executable") && !BranchResolver.canExecute(this.settings)) { //$NON-NLS-1$
				continue;
			}

			reporter.report(baseRevision, path, true, ChangeKind.FILE_PROP, -1);
			SVNPropertyValue value = (SVNPropertyValue) props.get(key);
			this.svnEditor.changeFileProperty(path, key, value);
		}

		// A new file has no old object, so the delta runs from an empty stream.
		String checkSum = sendFileDelta(this.svnEditor, path, entry, null, to.getCommit());
		this.svnEditor.closeFile(path, checkSum);

		this.changed = true;
	}

	@Override
	protected void deleteEntry(String path, String dirName, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		// Deletes return early without entering the filter, unlike adds and updates.
		if (filter.isActive() || filter.accepts(rootBranch, entry.getName(), false)) {
			return;
		}

		reporter.report(baseRevision, path, true, ChangeKind.DELETE, -1);

		this.svnEditor.deleteEntry(path, getRevision());
		this.changed = true;
	}

	@Override
	protected void deleteReplacedEntry(String path, String dirName, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		if (filter.isActive() || filter.accepts(rootBranch, entry.getName(), false)) {
			return;
		}

		// Only the deletion half of a replacement is sent here, under its own progress kind.
		reporter.report(baseRevision, path, true, ChangeKind.REPLACE, -1);
		this.svnEditor.deleteEntry(path, getRevision());
		this.changed = true;
	}

	@Override
	protected void abortDirReplacedByFile(String path, String dirName, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		if (filter.isActive() || filter.accepts(rootBranch, entry.getName(), false)) {
			return;
		}

		// The edit is aborted before throwing, so the DeltaEditor is not left with an open edit.
		this.svnEditor.abortEdit();
		throw new RepoException("SVN cannot process removing a directory " + path //$NON-NLS-1$
				+ " and adding a file with the same name in one commit"); //$NON-NLS-1$
	}

	@Override
	protected void skipDirectory(String path, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) {
		// Only leaves the filter; a skipped directory sends nothing to the editor.
		if (filter.isActive()) {
			filter.exit();
			return;
		}

	}

	@Override
	protected void closeDirectory(String path, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		if (filter.isActive()) {
			filter.exit();
			return;
		}

		// Uses the same getBase() test as updateDirectory, so only opened directories are closed.
		if (entry.getBase() != 0) {
			this.svnEditor.closeDir();
		}
	}

	@Override
	protected void abortUnsupported(String path, CommitPair entry, SubmoduleRecord from, SubmoduleRecord to) throws RepoException, IOException, SVNException {
		// Aborts whatever the filter state, then throws UnsupportedOperationException.
		this.svnEditor.abortEdit();

		throw new UnsupportedOperationException();
	}

	public boolean hasChanges() {
		return changed;
	}

	/**
	 * Differing ids mean changed; equal ids still count as changed when both contexts are
	 * ReplayWrapper and the attributes resolved for path give a different EOL or text value.
	 */
	private boolean hasContentChanged(String path, ObjectRef leftId, ObjectRef rightId) throws RepoException {
		if (!leftId.equals(rightId)) {
			return true;
		}

		if ((this.leftEditor instanceof ReplayWrapper) && (this.rightEditor instanceof ReplayWrapper)) {

			ReplayWrapper left = (ReplayWrapper) this.leftEditor;
			ReplayWrapper right = (ReplayWrapper) this.rightEditor;

			AttributeWalkList leftWalk = left.getAttributes().getAttributeSet();
			AttributeWalkList rightWalk = right.getAttributes().getAttributeSet();

			AttributeSet leftSet = new AttributeSet();
			leftWalk.walk(PropertyVisitRule.create(path, leftSet));

			AttributeSet rightSet = new AttributeSet();
			rightWalk.walk(PropertyVisitRule.create(path, rightSet));

			if (!ObjectUtils.equals(leftSet.getEol(), rightSet.getEol())) {
				return true;
			}
			if (!ObjectUtils.equals(leftSet.getText(), rightSet.getText())) {
				return true;
			}
		}

		return false;
	}

	private String sendFileDelta(DeltaEditor editor, String editPath, CommitPair entry, ObjectRef objectBefore, ObjectRef objectAfter) throws RepoException, IOException, SVNException {
		InputStream oldStream = null, newStream = null;
		try {

			// Stream 1 is the new content and stream 0 the old one; both are closed in finally
			// even if sendDelta fails.
			newStream = entry.openStream(1 /* new content */);

			SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();

			String checkSum;

			if (objectBefore != null) {
				// diff

				oldStream = entry.openStream(0);

				// The base checksum tells the editor which text the delta applies to; it comes
				// from a separate open of stream 0.
				editor.applyTextDelta(editPath, readBaseText(entry));

				// The final true asks SVNDeltaGenerator for the checksum of the new content, which
				// callers pass to closeFile.
				checkSum = deltaGenerator.sendDelta(editPath, oldStream, 0, newStream, new ExceptionMappingEditor(editor), true);
			} else {
				// A null base checksum and SVNKit's empty dummy stream make a full-text delta.
				editor.applyTextDelta(editPath, null);
				checkSum = deltaGenerator.sendDelta(editPath, SVNFileUtil.DUMMY_IN, 0, newStream, new ExceptionMappingEditor(editor), true);
			}

			return checkSum;
		} finally {
			IoUtils.closeQuietly((Closeable) oldStream);
			IoUtils.closeQuietly((Closeable) newStream);
		}
	}

	private void assertDiffSupported(String path, Map pathMapping2, SubmoduleRecord from, SubmoduleRecord to) throws RepoException {
		if (!(from.isMissing() || to.isMissing())) {
			throw new RepoException("Shouldn't be executed, bug"); //$NON-NLS-1$
		}
	}

	private long getRevision() {
		// Without a target prefix the base revision is used, else the target revision; it serves
		// openDir, openFile, deleteEntry and copy sources.
		return this.targetPrefix == null ? this.baseRevision : this.targetRevision;
	}

	private String readBaseText(CommitPair entry) throws RepoException {
		// Checksum of the old content (stream 0) from StreamReader, used as the base checksum of a
		// delta or as the closeFile checksum of an unchanged file.
		InputStream oldStream = entry.openStream(0);
		try {
			return StreamReader.computeChecksum(oldStream, false);
		} finally {
			IoUtils.closeQuietly((Closeable) oldStream);
		}
	}

	private boolean isIgnored(String path) {
		for (Iterator/*<String>*/ it = this.ignoredPaths.iterator(); it.hasNext();) {
			String prefix = (String) it.next();

			if (PathUtils.isPathPrefix(path, prefix, false)) {
				return true;
			}
		}

		return false;
	}
}
