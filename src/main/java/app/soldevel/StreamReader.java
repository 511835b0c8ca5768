/*
 * Computes the MD5 digest of content as a string through SVNKit's checksum stream. computeChecksum
 * reads its input to the end and can reset it afterwards. computeNodeChecksumFrom rereads a
 * ByteArrayInputStream in place; for any other stream it opens the blob again through the
 * RepoContext and leaves the given stream unread.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class StreamReader {

    public static String computeChecksum(InputStream stream, boolean rewind) throws RepoException {
        SVNChecksumInputStream checksumStream = new SVNChecksumInputStream(stream, null);

        if (rewind)
            Check.check(stream.markSupported());

        try {

            // Drain the stream so the digest covers all of it
            while (checksumStream.read() != -1)
                ;

            String md5 = checksumStream.getDigest();

            // reset returns the stream to its mark, and an unmarked ByteArrayInputStream goes back
            // to its start, so the caller can read the same bytes again.
            if (rewind)
                stream.reset();

            Check.requireNonNullMsg(md5, "Md5 is not supported");

            return md5;

        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }

    public static String computeNodeChecksum(RepoContext config, ObjectRef objectRef) throws RepoException {
        try (InputStream stream = config.openBlob(objectRef)) {
            boolean rewind = false;

            return computeChecksum(stream, rewind);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }

    public static String computeNodeChecksumFrom(RepoContext config, ObjectRef objectRef, InputStream stream) throws RepoException {
        if (stream instanceof ByteArrayInputStream) {
            boolean rewind = true;
            return computeChecksum(stream, rewind);
        } else {
            return computeNodeChecksum(config, objectRef);
        }
    }

}
