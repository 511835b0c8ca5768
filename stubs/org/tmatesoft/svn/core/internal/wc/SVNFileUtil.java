/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * File system helpers whose failures are reported as {@link SVNException}.
 */
public final class SVNFileUtil {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    public static final boolean isWindows = OS_NAME.startsWith("windows");
    public static final boolean isOS2 = OS_NAME.startsWith("os/2");
    public static final boolean isOSX = OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
    public static final boolean isLinux = OS_NAME.startsWith("linux");
    public static final boolean isBSD = OS_NAME.contains("bsd");
    public static final boolean isSolaris = OS_NAME.startsWith("sunos") || OS_NAME.startsWith("solaris");
    public static final boolean isOpenVMS = OS_NAME.startsWith("openvms");

    /**
     * A stream with nothing in it.
     */
    public static final InputStream DUMMY_IN = new InputStream() {
        @Override
        public int read() {
            return -1;
        }
    };

    /**
     * A stream that drops everything written to it.
     */
    public static final OutputStream DUMMY_OUT = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };

    private SVNFileUtil() {
    }

    /**
     * This stub always returns ".svn", whereas SVNKit returns "_svn" when the SVN_ASP_DOT_NET_HACK
     * environment variable is set.
     */
    public static String getAdminDirectoryName() {
        return ".svn";
    }

    public static String getIdCommand() {
        return "id";
    }

    public static String getStatCommand() {
        return "stat";
    }

    /**
     * Where per-user application data lives: %APPDATA% on Windows, the home directory
     * elsewhere.
     */
    public static File getApplicationDataPath() {
        String appData = System.getenv("APPDATA");
        if (isWindows && appData != null) {
            return new File(appData);
        }
        return new File(System.getProperty("user.home"));
    }

    /**
     * Where machine-wide application data lives: %ProgramData% (or %ALLUSERSPROFILE%) on
     * Windows, /etc elsewhere.
     */
    public static File getSystemApplicationDataPath() {
        if (isWindows) {
            String programData = System.getenv("ProgramData");
            if (programData == null) {
                programData = System.getenv("ALLUSERSPROFILE");
            }
            return new File(programData == null ? "C:\\ProgramData" : programData);
        }
        return new File("/etc");
    }

    /**
     * Runs the command and gives its standard output without surrounding blanks, or null when
     * it exits with a non-zero status.
     */
    public static String execCommand(String[] command) throws SVNException {
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(false);
            builder.redirectInput(ProcessBuilder.Redirect.from(isWindows ? new File("NUL") : new File("/dev/null")));
            ByteArrayOutputStream errors = new ByteArrayOutputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int status = exec(builder, output, errors).exitValue();
            if (status != 0) {
                SVNDebugLog.getDefaultLog().logFine(SVNLogType.DEFAULT, String.join(" ", command) + " exited with " + status
                        + ": " + new String(errors.toByteArray(), Charset.defaultCharset()).trim());
                return null;
            }
            return new String(output.toByteArray(), Charset.defaultCharset()).trim();
        } catch (IOException e) {
            throw error(SVNErrorCode.EXTERNAL_PROGRAM, "Cannot run '" + command[0] + "': " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw error(SVNErrorCode.CANCELLED, "Interrupted while running '" + command[0] + "'", e);
        }
    }

    /**
     * Starts the builder's command and reads its standard output into output and, on a second
     * thread, its error output into errors; gives back the finished process. Interrupted, it
     * destroys the process.
     */
    public static Process exec(ProcessBuilder builder, OutputStream output, final OutputStream errors) throws IOException, InterruptedException {
        final Process process = builder.start();
        Thread errorReader = new Thread(new Runnable() {
            public void run() {
                copyQuietly(process.getErrorStream(), errors);
            }
        }, "svn-stderr");
        errorReader.setDaemon(true);
        errorReader.start();
        copyQuietly(process.getInputStream(), output);
        try {
            process.waitFor();
            errorReader.join();
        } catch (InterruptedException e) {
            process.destroy();
            throw e;
        }
        return process;
    }

    private static void copyQuietly(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException e) {
            SVNDebugLog.getDefaultLog().logFine(SVNLogType.DEFAULT, e);
        }
    }

    public static void closeFile(InputStream in) {
        closeQuietly(in);
    }

    public static void closeFile(OutputStream out) {
        closeQuietly(out);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            SVNDebugLog.getDefaultLog().logFine(SVNLogType.DEFAULT, e);
        }
    }

    /**
     * The MD5 of the text's UTF-8 bytes, in hexadecimal.
     */
    public static String computeChecksum(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    public static InputStream openFileForReading(File file) throws SVNException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot read from '" + file + "': " + e.getMessage(), e);
        }
    }

    public static OutputStream openFileForWriting(File file) throws SVNException {
        return openFileForWriting(file, false);
    }

    /**
     * Opens the file for writing, creating missing parent directories.
     */
    public static OutputStream openFileForWriting(File file, boolean append) throws SVNException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try {
            return new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot write to '" + file + "': " + e.getMessage(), e);
        }
    }

    public static RandomAccessFile openRAFileForReading(File file) throws SVNException {
        try {
            return new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot read from '" + file + "': " + e.getMessage(), e);
        }
    }

    /**
     * Opens the file for reading and writing, creating missing parent directories, positioned at
     * its end when appending and at its start otherwise.
     */
    public static RandomAccessFile openRAFileForWriting(File file, boolean append) throws SVNException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            if (append) {
                raf.seek(raf.length());
            }
            return raf;
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot write to '" + file + "': " + e.getMessage(), e);
        }
    }

    /**
     * The file's content as UTF-8 text.
     */
    public static String readFile(File file) throws SVNException {
        InputStream in = openFileForReading(file);
        try {
            return readFile(in);
        } finally {
            closeFile(in);
        }
    }

    /**
     * Everything left in the stream as UTF-8 text; the stream is not closed.
     */
    public static String readFile(InputStream in) throws SVNException {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Writes the text in the charset (the platform's when null), replacing the file.
     */
    public static void writeToFile(File file, String contents, String charset) throws SVNException {
        OutputStream out = openFileForWriting(file);
        try {
            out.write(charset == null ? contents.getBytes(Charset.defaultCharset()) : contents.getBytes(charset));
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot write to '" + file + "': " + e.getMessage(), e);
        } finally {
            closeFile(out);
        }
    }

    public static void createEmptyFile(File file) throws SVNException {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (!file.createNewFile()) {
                throw error(SVNErrorCode.FS_ALREADY_EXISTS, "File '" + file + "' already exists", null);
            }
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot create '" + file + "': " + e.getMessage(), e);
        }
    }

    public static void ensureDirectoryExists(File dir) throws SVNException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot create directory '" + dir + "'", null);
        }
    }

    /**
     * A new empty directory with the given name prefix under the system temporary directory.
     */
    public static File createTempDirectory(String name) throws SVNException {
        try {
            return Files.createTempDirectory(name == null ? "svn" : name).toFile();
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot create temporary directory: " + e.getMessage(), e);
        }
    }

    public static File createTempFile(String prefix, String suffix) throws SVNException {
        try {
            String p = prefix == null ? "svn" : prefix;
            return File.createTempFile(p.length() < 3 ? p + "tmp" : p, suffix);
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot create temporary file: " + e.getMessage(), e);
        }
    }

    /**
     * A name in the directory that is not taken yet: "name.suffix", else "name.2.suffix" and so
     * on (or a random identifier in place of the counter). The file itself is not created.
     */
    public static File createUniqueFile(File dir, String name, String suffix, boolean useUUIDGenerator) throws SVNException {
        String ext = suffix == null || suffix.length() == 0 ? "" : (suffix.startsWith(".") ? suffix : "." + suffix);
        File candidate = new File(dir, name + ext);
        for (int i = 2; candidate.exists(); i++) {
            if (i > 99999) {
                throw error(SVNErrorCode.IO_ERROR, "Cannot find a free file name for '" + name + "' in '" + dir + "'", null);
            }
            String middle = useUUIDGenerator ? java.util.UUID.randomUUID().toString() : String.valueOf(i);
            candidate = new File(dir, name + "." + middle + ext);
        }
        return candidate;
    }

    /**
     * Deletes a file or an empty directory; a missing file is not an error.
     */
    public static boolean deleteFile(File file) throws SVNException {
        if (file == null) {
            return true;
        }
        try {
            return Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot delete '" + file + "': " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the file or the whole directory tree, without following symbolic links; failures
     * are logged. Directories themselves are kept unless asked for.
     */
    public static boolean deleteAll(File file, boolean deleteDirs) {
        if (file == null) {
            return true;
        }
        boolean ok = true;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= deleteAll(child, deleteDirs);
                }
            }
            if (!deleteDirs) {
                return ok;
            }
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            SVNDebugLog.getDefaultLog().logFine(SVNLogType.DEFAULT, e);
            ok = false;
        }
        return ok;
    }

    /**
     * Moves the file into place, replacing what is there.
     */
    public static void rename(File src, File dst) throws SVNException {
        try {
            try {
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot rename '" + src + "' to '" + dst + "': " + e.getMessage(), e);
        }
    }

    public static boolean isSymlink(File file) {
        return file != null && Files.isSymbolicLink(file.toPath());
    }

    public static boolean setExecutable(File file, boolean executable) {
        return file != null && file.exists() && file.setExecutable(executable, false);
    }

    public static boolean createSymlink(File link, String target) throws SVNException {
        try {
            Files.createSymbolicLink(link.toPath(), new File(target).toPath());
            return true;
        } catch (UnsupportedOperationException e) {
            return false;
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot create symbolic link '" + link + "': " + e.getMessage(), e);
        }
    }

    /**
     * Copies one file; a safe copy goes through a temporary file next to the destination so
     * that readers never see half a file.
     */
    public static void copyFile(File src, File dst, boolean safe) throws SVNException {
        try {
            File parent = dst.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (safe) {
                File tmp = createUniqueFile(parent, dst.getName(), "tmp", true);
                Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                rename(tmp, dst);
            } else {
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot copy '" + src + "' to '" + dst + "': " + e.getMessage(), e);
        }
    }

    /**
     * Copies a file, or a directory tree into the destination directory.
     */
    public static void copy(File src, File dst, boolean safe, boolean copyAdminDirectories) throws SVNException {
        if (src.isDirectory() && !Files.isSymbolicLink(src.toPath())) {
            copyTree(src, dst, copyAdminDirectories, safe, null);
        } else if (Files.isSymbolicLink(src.toPath())) {
            copySymlink(src, dst);
        } else {
            copyFile(src, dst, safe);
        }
    }

    /**
     * Copies the directory tree, checking the canceller (when given) before each entry.
     */
    public static void copyDirectory(File srcDir, File dstDir, boolean copyAdminDirectories, ISVNCanceller canceller)
            throws SVNException {
        copyTree(srcDir, dstDir, copyAdminDirectories, false, canceller);
    }

    private static void copyTree(File src, File dst, boolean copyAdmin, boolean safe, ISVNCanceller canceller)
            throws SVNException {
        ensureDirectoryExists(dst);
        File[] children = src.listFiles();
        if (children == null) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot list directory '" + src + "'", null);
        }
        for (File child : children) {
            if (canceller != null) {
                canceller.checkCancelled();
            }
            if (!copyAdmin && child.getName().equals(getAdminDirectoryName())) {
                continue;
            }
            File target = new File(dst, child.getName());
            if (Files.isSymbolicLink(child.toPath())) {
                copySymlink(child, target);
            } else if (child.isDirectory()) {
                copyTree(child, target, copyAdmin, safe, canceller);
            } else {
                copyFile(child, target, safe);
            }
        }
    }

    private static void copySymlink(File src, File dst) throws SVNException {
        try {
            Files.deleteIfExists(dst.toPath());
            Files.createSymbolicLink(dst.toPath(), Files.readSymbolicLink(src.toPath()));
        } catch (IOException e) {
            throw error(SVNErrorCode.IO_ERROR, "Cannot copy link '" + src + "': " + e.getMessage(), e);
        }
    }

    private static SVNException error(SVNErrorCode code, String message, Throwable cause) {
        SVNErrorMessage err = SVNErrorMessage.create(code, message);
        return new SVNException(err, cause);
    }
}
