/*
 * Finds index files whose checkout line ends would change because the attributes changed.
 * withDigest snapshots the attributes by reading every .gitattributes listed in the index into a
 * cache and a digest of their bytes, while withoutDigest keeps no snapshot. isUnchanged rehashes
 * the same files and compares the result with that digest. findChanged rebuilds the current
 * attributes, walks the index, skips entries whose text and eol values match the snapshot, and
 * hands the rest to an EntryProcessor, which returns the work tree files it reports.
 */
package app.soltato.eol;

import app.soldevel.BranchResolver;
import eol.attributes.EolAttributeValue;
import app.soldevel.PathUtils;
import app.svn.pathencoding.ContentEncoder;
import app.repo.ops.FileSystemOps;
import app.repo.ops.ObjectRef;
import app.errors.RepoException;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;
import org.apache.commons.lang.ObjectUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.util.IO;

public class EolChecker {

  public static EolChecker withoutDigest(Repository repository, ContentEncoder pathConverter, FileSystemOps config) {
    // With no cache and no digest, isUnchanged always answers false and findChanged hands every
    // file entry in the index to the processor.
    return new EolChecker(repository, null, null, pathConverter, config);
  }

  public static EolChecker withDigest(Repository repository, ContentEncoder pathConverter, FileSystemOps config) throws RepoException {
    AttributesCollector collector = new AttributesCollector(repository);
    DigestSink digestSink = new DigestSink();
    // A single walk feeds both the collector and the digest, so the snapshot and its hash come
    // from the same bytes.
    walkAttributeFiles(repository, pathConverter, new CompositeSink(collector, digestSink));

    return new EolChecker(repository, collector.getCache(), digestSink.computeDigest(), pathConverter, config);
  }

  /**
   * Compares the file with the stream, both with line ends normalized to LF.
   * Closes the given stream.
   */
  static boolean sameContent(File file, InputStream inputStream) throws IOException {
    BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
    boolean same;
    try {
      try {
        // Both sides pass through an LF-normalizing stream, so CRLF and LF line ends compare as
        // equal here.
        same = streamsEqual(new EolConvertingStream(new BufferedInputStream(fileInputStream), EolAttributeValue.LF),
            new EolConvertingStream(new BufferedInputStream(inputStream), EolAttributeValue.LF));
      } finally {
        // The caller's stream is closed even if the comparison throws; the file stream is closed
        // by the outer finally.
        inputStream.close();
      }
    } finally {
      fileInputStream.close();
    }
    return same;
  }

  /**
   * Reads one byte at a time from each stream and returns true only when both reach end of stream
   * on the same step; neither stream is closed. Example: ab against abc reads -1 against c on the
   * third step and returns false.
   */
  static boolean streamsEqual(InputStream first, InputStream second) throws IOException {
    int firstByte;
    int secondByte;
    do {
      firstByte = first.read();
      secondByte = second.read();
      if (firstByte < 0 && secondByte < 0) {
        return true;
      }
    } while (firstByte == secondByte);
    return false;
  }

  private final Repository repository;
  private final AttributesCache attributesCache;
  private final byte[] digest;
  private final ContentEncoder pathConverter;
  private final FileSystemOps config;

  private EolChecker(Repository repository, AttributesCache attributesCache, byte[] digest, ContentEncoder pathConverter, FileSystemOps config) {
    this.repository = repository;
    this.attributesCache = attributesCache;
    this.digest = digest;
    this.pathConverter = pathConverter;
    this.config = config;
  }

  public boolean isUnchanged() throws RepoException {
    // Without a snapshot the attributes cannot be shown to be unchanged.
    if (digest == null) {
      return false;
    }

    DigestSink digestSink = new DigestSink();
    // Only file contents are hashed, in walk order; paths do not feed the digest.
    walkAttributeFiles(this.repository, this.pathConverter, digestSink);

    byte[] newDigest = digestSink.computeDigest();
    return Arrays.equals(digest, newDigest);
  }

  public Collection findChanged() throws RepoException {
    AttributesCollector collector = new AttributesCollector(this.repository);
    walkAttributeFiles(this.repository, this.pathConverter, collector);

    ArrayList result = new ArrayList();

    EntryProcessor processor = new EntryProcessor(result);

    AttributesCache currentAttributesCache = collector.getCache();
    // The snapshot cache may be null, in which case no entry is skipped.
    walkIndex(this.repository, currentAttributesCache, this.attributesCache, this.pathConverter, this.config, processor);

    return result;
  }

  /**
   * Visits every index entry whose path ends in .gitattributes and passes its bytes, keyed by the
   * parent directory, to the sink.
   */
  private static void walkAttributeFiles(Repository repository, ContentEncoder pathConverter, ContentSink sink) throws RepoException {
    try {
      TreeWalk walk = new TreeWalk(repository);

      // Files in index.
      DirCache index = new DirCache(repository.getIndexFile(), repository.getFS());
      index.read();

      walk.addTree(new DirCacheIterator(index));
      walk.setFilter(PathSuffixFilter.create(".gitattributes"));
      walk.setRecursive(true);
      Constants.newMessageDigest().reset();

      File repoRoot = repository.getWorkTree();
      while (walk.next()) {
        String path = pathConverter.decode(walk.getRawPath());
        ObjectId id = walk.getObjectId(0);

        // Prefer file contents on disk (which might have been modified).
        byte[] data;
        File file = new File(repoRoot, path);
        // The work tree copy wins over the indexed blob, so edits not yet staged are taken into
        // account; the blob is read only when no file exists on disk.
        if (file.exists()) {
          data = IO.readFully(file);
        } else {
          data = BranchResolver.readBlobBytes(repository, ObjectRef.fromNonZero(id));
        }
        // The parent directory is used as the key, which matches the lookups in
        // AttributesCache.attributesFor.
        sink.accept(PathUtils.parentPath(path), data);
      }
    } catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  /**
   * @return Object-ID of the HEAD commit's tree.
   */
  private static ObjectRef walkIndex(Repository repository, AttributesCache currentAttributesCache, AttributesCache headAttributesCache, ContentEncoder pathConverter, FileSystemOps config, EntryHandler sink) throws RepoException {
    try {

      // Fails with RepoException when HEAD cannot be resolved, for example in a repository with no
      // commits, before any entry is visited.
      ObjectRef commitRef = resolveHeadTree(repository);

      TreeWalk walk = new TreeWalk(repository);
      DirCache index = new DirCache(repository.getIndexFile(), repository.getFS());
      index.read();
      walk.addTree(new DirCacheIterator(index));
      walk.setRecursive(true);

      WorkingTreeOptions coreConfig = repository.getConfig().get(WorkingTreeOptions.KEY);

      while (walk.next()) {
        String path = pathConverter.decode(walk.getRawPath());
        if (walk.getFileMode(0).equals(FileMode.TREE)) {
          continue;
        }
        ObjectId id = walk.getObjectId(0);

        // Example: text=auto in both snapshots with eol changed from lf to crlf gives a different
        // eol, so the entry is handled; identical text and eol values skip it.
        EolAttributes newAttributes = currentAttributesCache.attributesFor(path);
        if (headAttributesCache != null) {
          EolAttributes oldAttributes = headAttributesCache.attributesFor(path);
          if (ObjectUtils.equals(oldAttributes.getText(), newAttributes.getText())
            && ObjectUtils.equals(oldAttributes.getEol(), newAttributes.getEol())) {
            continue;
          }
        }

        // The current attributes, not the snapshot, drive the conversion in the handler.
        sink.handle(path, walk.getFileMode(0), ObjectRef.fromNonZero(id), repository, coreConfig, config, newAttributes);
      }

      return commitRef;
    } catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  /**
   * @return Object-ID of the HEAD commit's tree.
   */
  private static ObjectRef resolveHeadTree(Repository repository) throws RepoException {
    try {
      ObjectId treeId;
      ObjectId headId = repository.resolve("HEAD");
      if (headId == null) {
        // Callers get a RepoException instead of a null tree.
        throw new RepoException("Repository has no HEAD.");
      }
      RevWalk revWalk = new RevWalk(repository);
      try {
        treeId = BranchResolver.parseCommitOrFail(revWalk, headId).getTree().getId();
        return ObjectRef.fromNonZero(treeId);
      } finally {
        // The RevWalk is released even when parsing the commit fails.
        revWalk.dispose();
      }
    } catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }
}
