/*
 * Writes blobs, trees, commits and tags into a repository through one ObjectInserter created at
 * construction, and computes object ids without storing the objects. Each write inserts, then
 * flushes so the object is stored before its id is returned. It releases the inserter in a finally
 * block whether the insert succeeds or throws. hashObject only calls idFor and also releases the
 * inserter afterwards.
 */
package app.bridge.fetch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;

public class ObjectWriter {

    private final ObjectInserter inserter;

    public ObjectWriter(Repository repository) {
        this.inserter = repository.newObjectInserter();
    }

    public ObjectId writeBlob(byte[] data) throws IOException {
        try {
            ObjectId objectId = inserter.insert(Constants.OBJ_BLOB, data);
            inserter.flush();
            return objectId;
        } finally {
            inserter.release();
        }
    }

    public ObjectId writeFile(final File file) throws IOException {
        final FileInputStream in = new FileInputStream(file);
        try {
            // The file length is passed as the declared object size, and the stream is closed in
            // the finally block even when the insert fails.
            return writeBlobStream(file.length(), in);
        }
        finally {
            in.close();
        }
    }

    public ObjectId writeBlobStream(long len, InputStream in) throws IOException {
        try {
            ObjectId objectId = inserter.insert(Constants.OBJ_BLOB, len, in);
            inserter.flush();
            return objectId;
        } finally {
            inserter.release();
        }
    }

    public ObjectId writeTree(byte[] data) throws IOException {
        try {
            ObjectId objectId = inserter.insert(Constants.OBJ_TREE, data);
            inserter.flush();
            return objectId;
        } finally {
            inserter.release();
        }
    }

    public ObjectId writeCommit(CommitBuilder commit) throws IOException {
        try {
            ObjectId objectId = inserter.insert(commit);
            inserter.flush();
            return objectId;
        } finally {
            inserter.release();
        }
    }

    public ObjectId writeTag(TagBuilder tag) throws IOException {
        try {
            ObjectId objectId = inserter.insert(tag);
            inserter.flush();
            return objectId;
        } finally {
            inserter.release();
        }
    }
    
    /**
     * Gives the id the blob would have without writing it.
     */
    public ObjectId hashBlob(long size, InputStream in) throws IOException {
        return hashObject(Constants.OBJ_BLOB, size, in);
    }

    public ObjectId hashObject(int type, long size, InputStream in) throws IOException {
        try {
            return inserter.idFor(type, size, in);
        } finally {
            inserter.release();
        }
    }

}
