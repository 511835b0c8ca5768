/*
 * Rebuilds each received file from a base stream plus incoming delta windows and hands the result
 * to a FileSink. addFile or openFile picks the base and records its checksum: empty contents, a
 * copy source opened through a separate EditDriver2, or the sink's current contents.
 * applyTextDelta, textDeltaChunk and textDeltaEnd run the windows through an SVNDeltaProcessor
 * into a SpillableBuffer. closeFile copies the base across when no delta came, checks the
 * checksums, reports progress and writes the buffer to the sink. Per-file state lives in fields
 * that addFile and openFile set, so one file must be closed before the next one starts.
 */
package app.bridge.fetch;

import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.DumpOutputStream;
import app.soldevel.IoUtils;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.soldevel.SpillableBuffer;
import app.soldevel.StreamReader;
import app.git.attributes.RevisionEditor;
import app.repo.ops.ChangeKind;
import app.repo.ops.ProgressMonitor;
import app.repo.ops.ReceiveStats;
import app.repo.ops.SubmoduleRecord;
import app.repo.tree.BindingHandler;
import app.repo.tree.EditContext;

import java.io.InputStream;
import java.io.OutputStream;

import app.errors.ChecksumMismatchException;
import app.errors.RepoException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * FileDumpEditor - receives file contents, applies delta windows to the
 * base contents, buffers the result in a spillable buffer, verifies the
 * checksums and writes the result to a FileSink.
 */
public class FileDumpEditor extends NoOpEditor {
    /** Name of system property that names a file whose receipt is traced. */
    private static final String DUMP_FILE_PROPERTY = "svngitkit.debug.dump.file";
    /** Receives the file contents. */
    private final FileSink fileSink;
    /**
     * Used only to build the EditDriver2 that opens copy sources in openDeltaSource.
     */
    private final RepoContext repository;
    private final CommitInfo authProvider;
    /** Delta processor that is used to apply delta windows. */
    private final SVNDeltaProcessor deltaProcessor;
    /** Counts received files and bytes. */
    private final ReceiveStats transferCounter;
    /** Provides progress monitoring. */
    private final ProgressMonitor progressReporter;
    /**
     * These four flags are passed unchanged, in this order, to that EditDriver2.
     */
    private final boolean trustSource;
    private final boolean useCompression;
    private final boolean verifyOnly;
    private final boolean allowPartial;
    /** Base contents of current file. */
    private InputStream contents;
    /** Contains target file contents. */
    private SpillableBuffer spool;
    /** Set if has received real contents of current file. */
    private boolean hasContents;
    /** Set if has copy of current file. */
    private boolean hasCopySource;
    /** Set if current file is not present on current branch and should be skipped. */
    private boolean skipped;
    /** Checksum produced by the delta processor. */
    private String resultChecksum;
    /** Base checksum passed to {@link #applyTextDelta}. */
    private String baseChecksum;
    /** Target revision. */
    private long revision;
    /** Checksum of the base contents of current file. */
    private String checksum;

    /**
     * The RevisionEditor argument is not stored. A single delta processor serves every file in
     * turn.
     */
    public FileDumpEditor(FileSink fileSink, RepoContext r,
                          CommitInfo p, RevisionEditor g,
                          ProgressMonitor c, ReceiveStats u,
                          boolean s, boolean b, boolean v,
                          boolean a) {
        this.fileSink = fileSink;
        repository = r;
        authProvider = p;
        progressReporter = c;
        transferCounter = u;
        trustSource = s;
        useCompression = b;
        verifyOnly = v;
        allowPartial = a;
        deltaProcessor = new SVNDeltaProcessor();
        resultChecksum = null;
        baseChecksum = null;
    }

    @Override
    public void targetRevision(long r) {
        revision = r;
    }

    // -------------------------------------
    // File-root editing.
    // -------------------------------------

    @Override
    public void addFile(String n, String p, long r) throws RepoException {
        // Cleared so that a base checksum left over from an earlier file is not checked against
        // this one.
        baseChecksum = null;
        skipped = false;
        // Only null means there is no copy source; an empty string would still be opened as a copy
        // path.
        if (!hasValue(p)) {
            contents = openEmptyStream();
            hasCopySource = false;
        } else {
            p = Check.requireNonNull(p);
            // The copy source becomes the delta base. Its entry record is given this file's base
            // name and handed to the sink.
            contents = openDeltaSource(PathUtils.baseName(n), p, r);
            hasCopySource = true;
        }
        spool = new SpillableBuffer();
        Check.requireNonNull(checksum);
        // Until a delta ends, the result is expected to match the base checksum.
        resultChecksum = checksum;
        // With no copy source, hasDelta is true here, so a plain add never copies its empty base.
        // A copied add copies its base in closeFile unless a delta arrives.
        hasContents = true;
        logAdd(n, p, r, checksum);
        transferCounter.increment();
    }

    @Override
    public void openFile(String n, long b) throws RepoException {
        // A file the sink has no current entry for is skipped entirely: closeFile returns early
        // and the delta methods fail their checks.
        skipped = fileSink.currentEntry() == null;
        if (skipped) {
            return;
        }
        contents = openBaseContents();
        spool = new SpillableBuffer();
        Check.requireNonNull(checksum);
        // Unless applyTextDelta follows, closeFile copies the base contents across unchanged.
        hasContents = false;
        hasCopySource = false;
        logOpen(n, checksum);
        transferCounter.increment();
    }

    @Override
    public void closeFile(String n, String x) throws RepoException {
        if (skipped) {
            return;
        }
        logClose(n, x);
        try {
            // No delta arrived, so the base becomes the result. For example, openFile followed
            // directly by closeFile writes the sink's old contents back.
            if (!hasDelta()) {
                IoUtils.copyStream(contents, spool);
            }
            IoUtils.closeQuietly(contents);
            // The spool is closed before its size is read and its contents are written.
            IoUtils.closeQuietly(spool);
            // A mismatch throws before finishTransfer and writeSpool run.
            verifyChecksums(n, x);
            Check.getLogger().info("successfully received '" + n + "'" +
                                   " with size=" + spool.getSize());
            finishTransfer(n);
            writeSpool(spool);
        } finally {
            // Disposed even when verification or writing fails.
            spool.dispose();
        }
    }

    @Override
    public void changeFileProperty(String n, String p, SVNPropertyValue v) {
        logProperty(n, p, v);
        // The change is only traced; the check fails when the current file was skipped.
        Check.check(!skipped);
    }

    @Override
    public void applyTextDelta(String n, String b) {
        Check.check(!skipped);
        baseChecksum = b;
        // Reset to the base checksum; textDeltaEnd replaces it with the checksum the processor
        // computed over the result.
        resultChecksum = checksum;
        // The true flag makes the processor compute a checksum of its output, which textDeltaEnd
        // returns. Output passes through wrapDump so that a traced path is logged as it is
        // written.
        deltaProcessor.applyTextDelta(contents, wrapDump(spool, n, revision), true);
        hasContents = true;
        // Clearing this makes hasDelta true even for a copied add, so the copied base serves only
        // as the delta source.
        hasCopySource = false;
    }

    @Override
    public void textDeltaEnd(String n) {
        Check.check(!skipped);
        resultChecksum = deltaProcessor.textDeltaEnd();
    }

    @Override
    public OutputStream textDeltaChunk(String n, SVNDiffWindow w)
    throws SVNException {
        Check.check(!skipped);
        OutputStream s = deltaProcessor.textDeltaChunk(w);
        // Reported after each window, while the spool is still growing.
        reportProgress(n);
        return s;
    }

    // -------------------------------------
    // Other methods.
    // -------------------------------------

    @Override
    public void flush() throws RepoException {
        // Drops the buffer of a file that is still open; nulling the field makes a second flush do
        // nothing.
        if (spool != null) {
            spool.dispose();
            spool = null;
        }
    }

    // -------------------------------------
    // Tracing.
    // -------------------------------------

    private void logAdd(String path, String copyPath, long copyRev, String checksum) {
        if (!isDumpTarget(path)) {
            return;
        }
        StringBuilder s = new StringBuilder();
        s.append("Added " + path);
        s.append(", checksum-before-change=" + checksum);
        if (copyPath != null) {
            s.append(", copy-from-path=" + copyPath);
            s.append(", copy-from-revision=" + copyRev);
        }
        Check.getLogger().debug(s.toString());
    }

    private void logOpen(String path, String checksumBefore) {
        if (!isDumpTarget(path)) {
            return;
        }
        StringBuilder s = new StringBuilder();
        s.append("Opened " + path);
        s.append(", checksum-before-change=" + checksumBefore);
        Check.getLogger().debug(s.toString());
    }

    private void logClose(String path, String expectedChecksum) {
        if (!isDumpTarget(path)) {
            return;
        }
        StringBuilder s = new StringBuilder();
        s.append("Closed " + path);
        s.append(", expectedChecksum=" + expectedChecksum);
        Check.getLogger().debug(s.toString());
    }

    private void logProperty(String path, String name, SVNPropertyValue value) {
        if (!isDumpTarget(path)) {
            return;
        }
        // Property names that BindingHandler does not count as visible are not traced.
        if (!BindingHandler.isVisibleName(name)) {
            return;
        }
        // A null value means the property was removed; binary values are not printed.
        if (value == null) {
            Check.getLogger().debug("Property " + name +
                                    " is removed from " + path +
                                    " near r" + revision);
        } else if (value.isString()) {
            Check.getLogger().debug("Property " + name +
                                    " is set to \"" + value.getString() + "\"" +
                                    " on " + path +
                                    " near r" + revision);
        } else if (value.isBinary()) {
            Check.getLogger().debug("Property " + name +
                                    " is set to some binary value" +
                                    " on " + path +
                                    " near r" + revision);
        }
    }

    private OutputStream wrapDump(OutputStream origin, String path, long rev) {
        if (!isDumpTarget(path)) {
            return origin;
        }
        return new DumpOutputStream(origin, path, rev, Check.getLogger());
    }

    /**
     * Called to check if current file is interesting to be dumped. A name
     * of interesting file can be specified in "svngitkit.debug.dump.file" system
     * property.
     */
    private boolean isDumpTarget(String path) {
        // The system property is read on every call, so tracing follows changes made at run time.
        String dumpPath = dumpFilePath();
        return dumpPath != null && dumpPath.equals(path);
    }

    private String dumpFilePath() {
        String v = System.getProperty(DUMP_FILE_PROPERTY);
        if (v == null) {
            return null;
        }
        // A leading slash is dropped, so "/trunk/a.txt" and "trunk/a.txt" both match the editor
        // path "trunk/a.txt".
        if (v.startsWith("/")) {
            return PathUtils.stripLeadingSlash(v);
        }
        return v;
    }

    // -------------------------------------
    // In progress tracking.
    // -------------------------------------

    /**
     * Called to report receiving progress.
     */
    private void reportProgress(String name) {
        long total = transferCounter.totalWith(spool.getSize());
        progressReporter.report(revision, name,
                                true, ChangeKind.CONTENT,
                                total);
    }

    /**
     * Called to finish tracking of the current file.
     */
    private void finishTransfer(String path) {
        // The final report is sent before this file's size is added to the counter, so it is
        // computed the same way as the per-window reports.
        reportProgress(path);
        transferCounter.addToTotal(spool.getSize());
    }

    /**
     * True unless the contents still have to be copied from the base stream.
     */
    private boolean hasDelta() {
        // A plain add gives true, a copied add without a delta gives false, an open without a
        // delta gives false, and any file after applyTextDelta gives true.
        return !hasCopySource && hasContents;
    }

    // -------------------------------------
    // Checksum verification.
    // -------------------------------------

    /**
     * Called to open the copy source of a file added with history as its
     * delta base; the copied entry is recorded in the file sink.
     */
    private InputStream openDeltaSource(String name, String copyPath, long copyRev)
    throws RepoException {
        // The EditDriver2 opens the parent directory of the copy path at the copy revision, using
        // this editor's settings and a no-op RevisionEditor.
        EditContext g = new EditDriver2(
            repository,
            authProvider,
            trustSource, useCompression,
            verifyOnly, allowPartial,
            true,
            RevisionEditor.NOOP
        ).openBranch(null, -1L, PathUtils.parentPath(copyPath), copyRev);
        // The name is set only while the entry record is fetched, and is cleared before the
        // contents are opened.
        g.setName(PathUtils.baseName(copyPath));
        SubmoduleRecord m = g.getEntry();
        g.setName((String) null);
        // Two streams are opened: readChecksum consumes and closes the first, and the second is
        // returned as the delta base.
        readChecksum(g.openContents());
        InputStream s = g.openContents();
        m.setUrl(name);
        fileSink.setRecord(m);
        return s;
    }

    /**
     * Called to read delta source when current file was opened by "open-file" command.
     */
    private InputStream openBaseContents() throws RepoException {
        // The first stream is used up computing the checksum, so a second one serves as the delta
        // base.
        readChecksum(fileSink.openContentStream());
        return fileSink.openContentStream();
    }

    /**
     * Called to read delta source when current file was added without copy source.
     */
    private InputStream openEmptyStream() throws RepoException {
        readChecksum(SVNFileUtil.DUMMY_IN);
        return SVNFileUtil.DUMMY_IN;
    }

    private void readChecksum(InputStream s) throws RepoException {
        try {
            // Sets the checksum field that addFile and openFile require to be non-null; the stream
            // is closed even when reading fails.
            checksum = StreamReader.computeChecksum(
                s, false
            );
        } finally {
            IoUtils.closeQuietly(s);
        }
    }

    /**
     * Called to verify that received contents has expected checksum.
     */
    private void verifyChecksums(String path, String expectedChecksum)
    throws ChecksumMismatchException {
        // With a delta, the result must match the expected checksum and the base must match the
        // base checksum given to applyTextDelta. Without one, the unchanged base must match the
        // expected checksum.
        if (hasDelta()) {
            checkChecksum(path, expectedChecksum, resultChecksum);
            checkChecksum(path, baseChecksum, checksum);
        } else {
            checkChecksum(path, expectedChecksum, checksum);
        }
    }

    private void checkChecksum(String path, String expectedChecksum, String realChecksum)
    throws ChecksumMismatchException {
        // A null or empty expected checksum skips the check. For example, applyTextDelta with a
        // null base checksum leads to only the result being verified.
        if (expectedChecksum != null &&
            expectedChecksum.length() > 0 &&
            !expectedChecksum.equals(realChecksum)) {
            throw new ChecksumMismatchException(
                "Checksum mismatch in " + path + ": expected " +
                expectedChecksum + " but found " + realChecksum);
        }
    }

    // -------------------------------------
    // Writing received data.
    // -------------------------------------

    /**
     * Called to actually write spooled content.
     */
    private void writeSpool(SpillableBuffer spool) throws RepoException {
        long length = spool.getSize();
        // In-memory contents reach the sink as an array with the size cast to int. Spilled
        // contents are streamed with their long length, and the stream is closed afterwards.
        if (spool.isInMemory()) {
            writeBytes(spool.toByteArray(), (int)length);
        } else {
            InputStream s = spool.openStream(false);
            try {
                writeStream(s, length);
            } finally {
                IoUtils.closeQuietly(s);
            }
        }
    }

    private void writeBytes(byte[] body, int length) throws RepoException {
        // Each write path ends with finish() on the sink once the contents are set.
        fileSink.setCommitFromBytes(body, 0, length);
        fileSink.finish();
    }

    private void writeStream(InputStream s, long length) throws RepoException {
        fileSink.setCommitFromStream(s, length);
        fileSink.finish();
    }

    private boolean hasValue(String s) {
        return s != null;
    }
}
