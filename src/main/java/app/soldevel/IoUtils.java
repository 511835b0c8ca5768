/*
 * Gathers static file and stream helpers, most of them thin wrappers over SVNKit's SVNFileUtil
 * that turn SVNException or IOException into RepoException. Beyond wrapping, it copies a working
 * tree while skipping its objects directory, and copies a directory without its admin directory
 * and without overwriting files that exist. It also moves trees by renaming and merges into
 * targets that already exist, and it creates directory links by platform. Directory listings go
 * through listFilesSorted, so recursive operations visit children in name order.
 */
package app.soldevel;

import app.errors.RepoException;
import lib.core.util.exec.ProcessExecutor;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jgit.util.IO;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileListUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class IoUtils {
    /**
     * A path that is missing or not a directory is left alone; the directory itself stays and only
     * its children are deleted.
     */
    public static void clearDirectory(File file) {
        if (!file.isDirectory()) {
            return;
        }
        File[] files = listFilesSorted(file);
        for (File childFile : files) {
            deleteRecursively(childFile);
        }
    }

    public static void deleteRecursively(File file) {
        SVNFileUtil.deleteAll(file, true);
    }

    public static File[] listFilesSorted(File file) {
        File[] list = SVNFileListUtil.listFiles(file);
        // A null listing becomes an empty array, so callers can loop without a null check; sorting
        // uses File's natural path order.
        if (list == null) {
            return new File[0];
        }
        Arrays.sort(list);
        return list;
    }

    public static void copyTo(File file, File destination) throws RepoException {
        // When the destination is an existing directory, the file is copied into it under its own
        // name; copying a.txt to dir gives dir/a.txt.
        if (destination.isDirectory()) {
            destination = new File(destination, file.getName());
        }
        try {
            SVNFileUtil.copy(file, destination, false, true);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static void copyStream(InputStream fromStream, OutputStream toStream) throws RepoException {
        try {
            final byte[] buffer = new byte[65536];
            // The loop reads until read returns 0 or -1; the output is flushed even on failure,
            // but neither stream is closed here.
            for (int r = fromStream.read(buffer); r > 0; r = fromStream.read(buffer)) {
                toStream.write(buffer, 0, r);
            }

        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            // A flush failure is ignored so that it cannot hide an exception thrown by the copy
            // loop.
            try {
                toStream.flush();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public static File makeDirectory(File dir) {
        if (dir.exists()) {
            return dir;
        }
        // A failed mkdirs only logs a warning, so callers get the same File back and must check
        // exists themselves if it matters.
        if (!dir.mkdirs()) {
            Check.getLogger().warn("Failed to create directory " + dir);
        }
        return dir;
    }

    public static void copyWithoutAdminDir(File from, File to) throws RepoException {
        if (!from.exists()) {
            return;
        }
        ensureDirectory(to);
        // The admin directory's name comes from ObjectDirPaths for the source and is matched
        // case-insensitively against top-level entries only.
        String adminDirName = new ObjectDirPaths(from).getInfoDir().getName();
        for (File origin : listFilesSorted(from)) {
            if (!adminDirName.equalsIgnoreCase(origin.getName())) {
                copyEntry(origin, new File(to, origin.getName()));
            }
        }
    }

    public static void copyTree(File treeRoot, File treeDest) throws RepoException {
        RefName refName = RefName.forWorkTree(treeRoot);

        // objectsPath is the objects directory relative to the tree root, so copyTreeSkipping can
        // descend toward it one segment at a time and leave it out.
        final String objectsPath = SVNPathUtil.getRelativePath(treeRoot.getAbsoluteFile().toString(),
                refName.getObjectsDir().getAbsoluteFile().toString());
        Check.getLogger().debug("Copying " + treeRoot + " to " + treeDest + ", skipping " + objectsPath);
        copyTreeSkipping(treeRoot, treeDest, objectsPath);
    }

    public static void copyDirectory(File from, File to) throws RepoException {
        try {
            SVNFileUtil.copyDirectory(from, to, true, null);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static OutputStream openForWriting(File file, boolean append) throws RepoException {
        try {
            return SVNFileUtil.openFileForWriting(file, append);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static InputStream openForReading(File file) throws RepoException {
        try {
            return SVNFileUtil.openFileForReading(file);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static void ensureDirectory(File dir) throws RepoException {
        try {
            SVNFileUtil.ensureDirectoryExists(dir);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            //ignore
        }
    }

    public static File createTempFile() throws RepoException {
        try {
            return SVNFileUtil.createTempFile("svngitkit-tmp-file", "tmp");
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static void createEmptyFile(File file) throws RepoException {
        try {
            SVNFileUtil.createEmptyFile(file);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    /**
     * skip may return 0 before the end of the stream, so the loop stops at the first 0 return;
     * total counts the bytes actually skipped.
     */
    public static long skipAll(InputStream stream) throws IOException {
        long total = 0;
        long skipCount;
        do {
            skipCount = stream.skip(Long.MAX_VALUE);
            total += skipCount;
        } while (skipCount > 0);
        return total;
    }

    private static void copyTreeSkipping(File treeRoot, File destRoot, String skippedPath) throws RepoException {
        // An empty remaining skip path means this directory is the one to skip, so nothing in it
        // is copied; a null path copies everything.
        if (skippedPath != null && skippedPath.length() == 0) {
            return;
        }
        ensureDirectory(destRoot);
        // skippedHead is the leading segment of the skip path. The child that matches it
        // case-insensitively is recursed into with the path relative to that segment, and a match
        // that is not a directory is dropped.
        final String skippedHead = skippedPath == null ? null : PathUtils.segmentAfter(skippedPath, "");
        for (File treeSourceFile : listFilesSorted(treeRoot)) {
            final String childName = treeSourceFile.getName();
            if ("..".equals(childName)) {
                // why file.list returned ".."?
                continue;
            }
            if ("." .equals(childName)) {
                continue;
            }
            if (skippedHead != null && skippedHead.equalsIgnoreCase(childName)) {
                if (treeSourceFile.isDirectory()) {
                    copyTreeSkipping(treeSourceFile, new File(destRoot, childName),
                            PathUtils.relativize(skippedHead, skippedPath));
                }
            } else {
                if (treeSourceFile.isFile()) {
                    copyFileOnly(treeSourceFile, new File(destRoot, childName));
                } else if (treeRoot.isDirectory()) {
                    copyDirectory(treeSourceFile, new File(destRoot, childName));
                } else {
                    throw new UnsupportedOperationException();
                }
            }
        }
    }

    /**
     * Files already present at the target are kept, and directories are merged child by child
     * instead of copied whole. Anything that is neither a file nor a directory, such as a missing
     * path, throws UnsupportedOperationException.
     */
    private static void copyEntry(File from, File to) throws RepoException {
        if (from.isFile()) {
            copyFileIfMissing(from, to);
        } else if (from.isDirectory()) {
            copyChildren(from, to);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private static void copyChildren(File from, File to) throws RepoException {
        for (File child : listFilesSorted(from)) {
            final String name = child.getName();
            if ("..".equals(name)) {
                // why file.list returned ".."?
                continue;
            }
            if ("." .equals(name)) {
                continue;
            }
            copyEntry(child, new File(to, child.getName()));
        }
    }

    private static void copyFileIfMissing(File from, File to) throws RepoException {
        if (to.exists()) {
            return;
        }
        copyFileOnly(from, to);
    }

    private static void copyFileOnly(File from, File to) throws RepoException {
        try {
            SVNFileUtil.copyFile(from, to, false);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static File createUniqueFile(File parent, String name, String suffix) throws RepoException {
        try {
            return SVNFileUtil.createUniqueFile(parent, name, suffix, false);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static byte[] readFileBytes(File file) throws RepoException {
        try {
            return IO.readFully(file);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }

    /**
     * When the target is missing, the whole tree moves by one rename; otherwise each child is
     * moved into the existing target recursively and the emptied source is deleted.
     */
    public static void moveTree(File from, File to) {
        if (!to.exists()) {
            from.renameTo(to);
        } else {
            File[] files = from.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                File fromFile = files[i];
                File toFile = new File(to, files[i].getName());
                moveTree(fromFile, toFile);
            }
            from.delete();
        }
    }

    public static void createDirectoryLink(File target, File link) throws RepoException {
        // On Windows a junction is made with cmd.exe mklink /J, with the link path before the
        // target; elsewhere it is a symbolic link to the target's absolute path.
        if (SVNFileUtil.isWindows) {
            List<String> commandLine = new LinkedList<String>();
            commandLine.add("cmd.exe");
            commandLine.add("/C");
            commandLine.add("mklink");
            commandLine.add("/J");
            commandLine.add(link.getAbsolutePath());
            commandLine.add(target.getAbsolutePath());
            ProcessExecutor.execute(commandLine, null, null, null);
        } else {
            try {
                SVNFileUtil.createSymlink(link, target.getAbsolutePath());
            } catch (SVNException e) {
                throw RepoException.wrap(e);
            }
        }
    }

    public static void deleteFile(File mirrorFile) throws RepoException {
        try {
            SVNFileUtil.deleteFile(mirrorFile);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    public static void writeBytes(File file, byte[] bytes) throws RepoException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(bytes);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            // The stream is closed in every case; a close failure is ignored, but a write failure
            // is rethrown as RepoException.
            closeQuietly(stream);
        }
    }


    /**
     * If dest exists, the suffixes 0 to attempts-1 are appended to its full path, so out becomes
     * out0, then out1; returns false when every candidate exists or the rename fails.
     */
    public static boolean renameWithSuffix(File source, File dest, int attempts) {
        if (!dest.exists()) {
            return source.renameTo(dest);
        }
        File retryDest;
        for (int i = 0; i < attempts; ++i) {
            retryDest = new File(dest.getAbsolutePath() + i);
            if (!retryDest.exists()) {
                return source.renameTo(retryDest);
            }
        }
        return false;
    }
}
