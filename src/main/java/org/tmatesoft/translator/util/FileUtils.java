/*
 * Static file-system and process helpers for the translator. They choose writable and temporary
 * locations, work out paths on '/'-separated strings, and compute SHA-1 digests as Git object-id
 * hex. They also find read-only files, make backups by rename, and look up owners through external
 * id and stat commands. No mutable state is shared; the constants IGNORED_NAMES and BACKUP_LIMIT
 * are the only shared values. Failures come back in one of three ways, depending on the method: a
 * TranslatorException, a null or false return, or a log entry with the error swallowed.
 */
package org.tmatesoft.translator.util;

import lib.core.util.exec.ProcessExecutor;
import app.errors.RepoException;
import app.soldevel.IoUtils;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.FileMapping;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNBase64;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class FileUtils {
    /**
     * Names that isEffectivelyEmpty treats as absent when it decides whether a directory has
     * content; there is one entry.
     */
    private static final Collection IGNORED_NAMES = Arrays.asList(
        ".DS_Store"
    );

    /**
     * Number of numbered suffixes createBackupFile tries after the bare dated name, so
     * moveToBackup has 1001 candidate names.
     */
    public static final int BACKUP_LIMIT = 1000;

    /**
     * A path that does not exist yet is judged by its nearest existing ancestor: for /a/b/c with
     * only /a present, the result is whether /a is a writable directory. Null, or a path with no
     * existing ancestor, gives false.
     */
    public static boolean isWritableDirectory(File directory) {
        for (; directory != null; directory = directory.getParentFile()) {
            if (directory.exists()) {
                return directory.isDirectory() && directory.canWrite();
            }
        }
        return false;
    }

    /**
     * Tries the process working directory, then def, then a freshly created temp directory, and
     * returns the first one whose nearest existing ancestor is writable, or null if none passes. A
     * null def simply fails the check.
     */
    public static File findWritableDirectory(File def) {
        // try to find a good working directory
        File tempDir = null;
        try {
            // The temp directory is created up front so it can be the last candidate; if it cannot
            // be created the error is only logged and tempDir stays null.
            tempDir = SVNFileUtil.createTempDirectory(ProductInfo.getInstance().getName());
        } catch (SVNException e) {
            ErrorLog.getInstance().logException(e);
        }

        File dir = null;

        for (File candidate : new File[] {
            new File("").getAbsoluteFile(),
            def,
            tempDir
        }) {
            if (isWritableDirectory(candidate)) {
                dir = candidate;
                break;
            }
        }

        // Deletes the temp directory when another candidate won, so a successful lookup leaves no
        // stray directory behind.
        if (dir != tempDir && tempDir != null) {
            SVNFileUtil.deleteAll(tempDir, true);
        }

        return dir;
    }

    /**
     * Checks ".tmp", then ".tmp_1" through ".tmp_9999", 10000 names in all, and returns the first
     * that does not exist. The file is not created, so the name is only known to be free at the
     * moment of the check.
     */
    public static File pickUnusedTempFile(File directory) throws TranslatorException {
        String base = ".tmp";
        int limit = 10000;

        String name = base;
        int suffix = 0;

        do {
            File file = new File(directory, name);
            if (!file.exists()) {
                return file;
            }

            // The pre-increment makes suffix reach 10000 right after ".tmp_9999" is tried, so the
            // loop ends without testing ".tmp_10000".
            name = base + "_" + ++suffix;
        } while (suffix < limit);

        throw TranslatorException.createFormatted("Unable pick name in '%s', all names are occupied.", directory);
    }

    public static File createTempDirectory(File directory) throws TranslatorException {
        File temp = pickUnusedTempFile(directory);

        // mkdirs also creates missing parents; a false result covers a failed creation and a name
        // that was taken after it was picked.
        if (!temp.mkdirs()) {
            throw TranslatorException.createFormatted("Unable to create temp directory '%s'.", temp);
        }

        return temp;
    }

    /**
     * Builds the way from absolutePath to absoluteDirectory. It emits one ".." for each path
     * element past the shared leading elements, leaving out the last one when the path is a file,
     * then adds the remaining directory elements. Example: directory "/a/b/c" and a non-existent
     * path "/a/x/y/" share "" and "a". The trailing slash marks a directory, so the result is
     * "../.." plus "b/c", that is "../../b/c".
     */
    public static String getRelativePath(String absoluteDirectory, String absolutePath) {
        String originalDirectory = absoluteDirectory;
        String originalPath = absolutePath;

        // normalization step
        absoluteDirectory = absoluteDirectory.replace(File.separatorChar, '/');
        absolutePath = absolutePath.replace(File.separatorChar, '/');

        // String.split drops trailing empty strings, so "/a/x/" and "/a/x" both split into "",
        // "a", "x"; the trailing slash is therefore checked separately below.
        String[] pathElements = absolutePath.split(Pattern.quote("/"));
        String[] workingDirElements = absoluteDirectory.split(Pattern.quote("/"));

        // fill out path to specified (then check via java File API, since path may point not to a file but to virtual directory)
        StringBuffer skipDirectory = new StringBuffer();
        int fullRelativeParts = 0;

        for (int partNumber = 0; partNumber < workingDirElements.length && partNumber < pathElements.length; ++partNumber) {
            // this cycle looks up the common leading name parts
            if (workingDirElements[partNumber].equals(pathElements[partNumber])) {
                ++fullRelativeParts;
                skipDirectory.append(workingDirElements[partNumber] + "/");
            } else {
                break;
            }
        }

        // For two absolute '/'-rooted paths the empty leading element always matches, so this
        // branch is taken only when the first elements differ, such as two different drive
        // letters.
        if (fullRelativeParts == 0) {
            // even roots are not matching
            return originalDirectory;
        }

        // check if it is file or directory
        boolean isFile = true;

        // Existence decides file versus directory; a path that does not exist counts as a file
        // unless the caller's original string ends with '/'.
        File possiblyDirectory = new File(absolutePath);
        if (possiblyDirectory.exists()) {
            isFile = possiblyDirectory.isFile();
        } else if (originalPath.endsWith("/")) {
            isFile = false;
        }

        StringBuffer result = new StringBuffer();
        if (pathElements.length != fullRelativeParts) {
            // complete up the directories; if URL represents file then we should substract one more element since one element is file and not a directory
            int directories = isFile ? (pathElements.length - fullRelativeParts - 1) : (pathElements.length - fullRelativeParts);

            for (int dirNum = 0; dirNum < directories; ++dirNum) {
                // this loop adds parent directories, but not for the last element
                result.append("..");
                if (dirNum + 1 < directories) {
                    result.append("/");
                }
            }
        }

        // skipDirectory ends in '/', so when the directory is exactly the shared prefix, as with
        // "/a" against "/a/x", skipDirectory is longer and nothing more is appended.
        if (skipDirectory.length() <= absoluteDirectory.length()) {
            if (result.length() > 0) {
                result.append("/");
            }
            result.append(absoluteDirectory.substring(skipDirectory.length()));
        }
        return result.toString();
    }

    /**
     * A non-directory gives false, and a directory whose listing is empty or fails gives true.
     * Otherwise any entry other than a name in IGNORED_NAMES makes it non-empty, so a directory
     * holding only ".DS_Store" counts as empty.
     */
    public static boolean isEffectivelyEmpty(File directory) {
        if (!directory.isDirectory()) {
            return false;
        }

        File[] content = directory.listFiles();

        if (content == null || content.length == 0) {
            return true;
        }

        boolean effectivelyEmpty = true;

        for (File file : content) {
            for (Object ignoredName : IGNORED_NAMES) {
                if (!new File(directory, (String) ignoredName).equals(file)) {
                    effectivelyEmpty = false;
                    break;
                }
            }
        }

        return effectivelyEmpty;
    }

    /**
     * Resolves "." and ".." segments in a '/'-separated path and keeps whether the input ended
     * with a slash; for example "a/./b/../c/" becomes "a/c/". A ".." with nothing to pop, or right
     * after the empty root segment, is kept, so "/../x" stays "/../x".
     */
    public static String normalizePath(String sourcePath) {
        String dirUrl = sourcePath.replace(File.separatorChar, '/');
        boolean shouldEndWithSeparator = dirUrl.endsWith("/");
        // like this it also normalizes the separator

        List parts = new ArrayList();
        String[] dirUrlParts = dirUrl.split("/");

        int flags = 0;
        for (String part : dirUrlParts) {
            // flags & 0x01 means that we have process '.' or '..' occuring
            if (".".equals(part)) {
                // skip this one
                flags |= 0x01;
                continue;
            } else if ("..".equals(part)) {
                flags |= 0x01;
                // The empty string is the segment before a leading '/'; refusing to pop it keeps
                // ".." from climbing above the root, and that ".." then falls through and is
                // added.
                if (parts.size() > 0 && !"".equals(parts.get(parts.size() - 1))) {
                    // pop the last item
                    parts.remove(parts.size() - 1);
                    continue;
                }
            }
            parts.add(part);
        }

        // flags is set only by a "." or ".." segment, so without one the input is returned with
        // only separators converted, doubled slashes included.
        if (flags == 0) {
            return dirUrl;
        }

        StringBuilder partsString = new StringBuilder();

        for (Iterator partsIterator = parts.iterator(); partsIterator.hasNext();) {
            String part = (String) partsIterator.next();
            partsString.append(part);
            partsString.append('/');
        }

        // triming '/' is bad idea if it is the only symbol left in the string
        if (partsString.length() <= 1) {
            // Example: "/." keeps only the empty root segment and returns "/", while "a/.." pops
            // everything and returns the empty string.
            return partsString.toString();
        }
        if (shouldEndWithSeparator) {
            // after all the remove and add operations we could have lost '/' at the end
            if (partsString.charAt(partsString.length() - 1) != '/') {
                partsString.append('/');
            }
        } else {
            // remove last separated if we don't actually need it
            if (partsString.charAt(partsString.length() - 1) == '/') {
                partsString.deleteCharAt(partsString.length() - 1);
            }
        }

        return partsString.toString();
    }

    /**
     * Climbs from the canonical descendant, collecting names until a path equal to ancestor is
     * reached, then joins them with '/'. File.equals compares path strings, so ancestor must be in
     * the same canonical form to match. Example: ancestor /r and descendant /r/a/b give "a/b";
     * equal files give "", and an ancestor that is never reached gives null.
     */
    public static String getPathRelativeToAncestor(File ancestor, File descendant) {
        File canonic;
        try {
            canonic = descendant.getCanonicalFile();
        } catch (IOException e) {
            // If canonicalisation fails, the absolute path is used; it keeps "." and ".." segments
            // and symbolic links, so it may not reach ancestor.
            canonic = descendant.getAbsoluteFile();
        }

        // Names are pushed from the deepest one upward, so popping yields them from the ancestor
        // downward.
        Stack remainderPath = new Stack();
        boolean foundAncestor = false;

        // ascend up to the ancestor collecting remainder path to pop it in constructed directory name
        while (canonic != null) {
            if (ancestor.equals(canonic)) {
                foundAncestor = true;
                break;
            }

            remainderPath.push(canonic.getName());
            canonic = canonic.getParentFile();
        }

        if (!foundAncestor) {
            return null;
        }

        StringBuilder path = new StringBuilder();
        while (!remainderPath.empty()) {
            // none of the collected parts have path separators
            path.append((String) remainderPath.pop());
            if (path.length() != 0 && !remainderPath.empty()) {
                path.append('/');
            }
        }

        return path.toString();
    }

    /**
     * Returns false without touching anything when the target exists or the source is not a
     * directory; otherwise the result is that of File.renameTo, which is false when the platform
     * refuses the rename.
     */
    public static boolean moveDirectory(File from, File to) {
        if (to.exists()) {
            return false;
        }

        if (!from.isDirectory()) {
            return false;
        }

        return from.renameTo(to);
    }

    /**
     * Returns the hex digest of the file's content, or null when the file cannot be opened or
     * read, since both exception kinds are swallowed.
     */
    public static String computeFileDigest(File file) {
        InputStream input = null;
        try {
            input = IoUtils.openForReading(file);
            return computeDigest(input);
        } catch (IOException e) {
            // ignoring
        } catch (RepoException e) {
            // ignoring
        } finally {
            IoUtils.closeQuietly((Closeable) input);
        }

        // couldn't compute digest
        return null;
    }

    /**
     * Hashes every byte with JGit's object-id digest and returns it as a hex string. A null stream
     * hashes nothing and gives the digest of empty content. The stream is read to its end but not
     * closed here.
     */
    public static String computeDigest(InputStream input) throws IOException {
        MessageDigest digest = Constants.newMessageDigest();
        if (input != null) {
            byte[] buffer = new byte[2048];
            int bytes;

            while ((bytes = input.read(buffer)) >= 0) {
                // A read of 0 bytes is skipped and reading goes on; only -1 ends the loop.
                if (bytes > 0) {
                    digest.update(buffer, 0, bytes);
                }
            }
        }

        return ObjectId.toString(ObjectId.fromRaw(digest.digest()));
    }

    /**
     * depth limits descent: a negative value has no limit, 0 checks only source, and 1 also checks
     * direct children. A non-writable source is added alone and not descended into. Below source,
     * plain files are reported only when filesOnly is true, and directories are either recursed
     * into or, at the last level, reported when not writable. The given list is filled and
     * returned, or a new one if files is null.
     */
    public static List collectReadOnlyFiles(File source, int depth, boolean filesOnly, List files) {
        if (files == null) {
            files = new ArrayList();
        }

        if (source == null || !source.exists()) {
            return files;
        }

        if (!source.canWrite()) {
            files.add(source);
            return files;
        }

        if (depth == 0 || !source.isDirectory()) {
            return files;
        }

        File[] children = source.listFiles();

        for (int index = 0; children != null && index < children.length; ++index) {
            File child = children[index];

            if (filesOnly && child.isFile()) {
                if (!child.canWrite()) {
                    files.add(child);
                }
            } else if (child.isDirectory()) {
                // Example: with depth 2 a child directory is recursed into with depth 1; with
                // depth 1, depth - 1 is 0, so the child is only tested itself and its content is
                // not listed.
                if (depth < 0 || depth - 1 > 0) {
                    collectReadOnlyFiles(child, depth - 1, filesOnly, files);
                } else {
                    if (!child.canWrite()) {
                        files.add(child);
                    }
                }
            }
        }

        return files;
    }

    /**
     * Proves writability by creating a real file in java.io.tmpdir and deleting it. Success and a
     * failed delete are only logged, while an IOException from creation becomes a
     * FormattedException holding recovery steps for the user.
     */
    public static void checkTempDirectoryWritable() throws FormattedException {
        // that's the same as File.createTempFile does to get shared temp directory
        String tmpDirPath = System.getProperty("java.io.tmpdir");

        try {
            File tmpFile = File.createTempFile("subgit", "test");
            ErrorLog.getInstance().logFormatted("Temporary directory '%s' is writable.", tmpDirPath);
            if (!tmpFile.delete()) {
                ErrorLog.getInstance().logFormatted("Permissions check: failed to delete temporary file '%s'", tmpFile);
            }
        } catch (IOException e) {
            String currentUser = System.getProperty("user.name", "unknown");

            StringBuilder message = new StringBuilder();
            message.append('\n');
            message.append("ERROR:\n");
            message.append("\tNot enough permissions; temporary directory '");
            message.append(tmpDirPath);
            message.append("' is not writable for user '");
            message.append(currentUser);
            message.append("'.\n");
            message.append('\n');
            message.append("TO RECOVER:\n");
            message.append("\t  A) Make sure user '");
            message.append(currentUser);
            message.append("' has enough permissions to create files in '");
            message.append(tmpDirPath);
            message.append("' directory.\n");
            message.append("\tOR\n");
            message.append("\t  B) Specify another temporary directory by adjusting SubGit configuration file as follows:\n");
            message.append("\t     [hooks]\n");
            message.append("\t         javaOptions = -Djava.io.tmpdir=<tmp>\n");
            message.append("\t     [daemon]\n");
            message.append("\t         javaOptions = -Djava.io.tmpdir=<tmp>\n");
            message.append('\n');
            message.append("\tFix this problem and then push your commits once again.");
            message.append('\n');

            throw new FormattedException(message.toString());
        }
    }

    /**
     * Finds the jar holding this class through its resource URL and reads META-INF/MANIFEST.MF
     * from it. If the class was not loaded from a jar, or reading fails, the result is an empty or
     * partly read Manifest, never null; a read failure is also logged.
     */
    public static Manifest readManifest() {
        String classFileName = FileUtils.class.getSimpleName() + ".class";
        URL resourceUrl = FileUtils.class.getResource(classFileName);
        String resourcePath = resourceUrl.toExternalForm();
        Manifest manifest = new Manifest();
        if (resourcePath.startsWith("jar:")) {
            // Keeps everything up to and including the last '!', the jar part of a
            // "jar:...!/entry" URL, and appends the manifest's entry path.
            resourcePath = resourcePath.substring(0, resourcePath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
            URL manifestUrl = null;
            InputStream is = null;
            try {
                manifestUrl = new URL(resourcePath);
                is = manifestUrl.openStream();
                if (is != null) {
                    manifest.read(is);
                }
            } catch (IOException e) {
                ErrorLog.getInstance().logException(e);
            } finally {
                SVNFileUtil.closeFile(is);
            }
        }
        return manifest;
    }

    /**
     * Null input gives null, not an empty string.
     */
    public static String encodeBase64(byte[] bytes) {
        if (bytes != null) {
            return SVNBase64.byteArrayToBase64(bytes);
        }
        return null;
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    public static boolean isReadableFile(File candidate) {
        return candidate != null && candidate.isFile() && candidate.canRead();
    }

    /**
     * Renames location to a free dated backup name and returns a FileMapping from the original to
     * the backup. A failed rename, or all backup names being taken, ends in a TranslatorException.
     */
    public static FileMapping moveToBackup(File location) throws TranslatorException {
        int limit = FileUtils.BACKUP_LIMIT;

        File backup = createBackupFile(limit, location);

        try {
            SVNFileUtil.rename(location, backup);
        } catch (SVNException e) {
            // throwBackupFailure always throws, so the return below is reached only after a
            // successful rename.
            throwBackupFailure(e, location);
        }

        return new FileMapping(location, backup);
    }

    /**
     * Candidate names are "<absolute path>~yyyy-MM-dd", then that name with "_1" up to "_" + limit
     * appended, using today's date in the default time zone. Example: with the bare name and "_1"
     * taken, "_2" is returned. Nothing is created here.
     */
    public static File createBackupFile(int limit, File location) throws TranslatorException {
        String suffix = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String path = location.getAbsolutePath() + "~" + suffix;
        File backup = new File(path);
        int index = 1;

        // find an available file name
        while (backup.exists()) {
            // index is checked before it is used, so "_" + limit is still tried and the failure
            // comes only once index reaches limit + 1.
            if (index > limit) {
                throwBackupFailure(null, location);
            }

            backup = new File(path + "_" + index);
            ++index;
        }
        return backup;
    }

    /**
     * Never returns normally; when a cause is given, its message is appended and the cause is
     * attached to the exception.
     */
    public static void throwBackupFailure(Throwable cause, File location) throws TranslatorException {
        if (cause == null) {
            throw TranslatorException.createFormatted("Unable to create backup repository for '%s'.", location);
        } else {
            throw TranslatorException.create(cause, "Unable to create backup repository for '%s': %s.", location, cause.getMessage());
        }
    }

    /**
     * Reads until read returns 0 or less and closes the stream in every case, including failure;
     * an IOException becomes a TranslatorException.
     */
    public static byte[] readFully(InputStream stream) throws TranslatorException {
        byte[] buffer = new byte[0x1000];
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int bytes;

        try {
            try {
                while ((bytes = stream.read(buffer)) > 0) {
                    content.write(buffer, 0, bytes);
                }
            } finally {
                IoUtils.closeQuietly((Closeable) stream);
                IoUtils.closeQuietly(content);
            }
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
        return content.toByteArray();
    }

    /**
     * Runs "git gc --auto" through ProcessExecutor for gitDir and logs the exit code; any
     * Throwable is logged and swallowed, so this method never throws.
     */
    public static void runGitGc(File gitDir) {
        try {
            ErrorLog.getInstance().logFormatted("Running 'git gc --auto' in '%s'.", gitDir);
            int returnCode = ProcessExecutor.execute(Arrays.asList("git", "gc", "--auto"), gitDir, null, null);
            ErrorLog.getInstance().logFormatted("'git gc --auto' exited with return code '%s'.", returnCode);
        } catch (Throwable e) {
            ErrorLog.getInstance().logThrowable(e, "Failed to run git 'git gc --auto' on '%s'.", gitDir);
        }
    }

    /**
     * Changes only the given in-memory Config; the caller must save it for the setting to persist.
     */
    public static void configureBigFileThreshold(Config config) {
        config.setString("core", null,
        "bigFileThreshold", "1m");
    }

    /**
     * Runs the platform id command and takes the text inside the parentheses of its first two
     * space-separated fields. Example: "uid=500(u) gid=20(g) groups=..." gives "u" and "g", the
     * names and not the numbers. Null output, fewer than two fields, or a field without '(' throws
     * TranslatorException.
     */
    public static FileOwner getCurrentOwner() throws TranslatorException {
        try {
            String idCmd = SVNFileUtil.getIdCommand();
            String result = SVNFileUtil.execCommand(new String[] { idCmd });

            if (result == null) {
                throw TranslatorException.createFormatted("Cannot determine user and group ID of current owner: " +
                    "%s command failed.", idCmd);
            }

            String[] parts = result.split(" ");

            if (parts.length < 2) {
                throw TranslatorException.createFormatted("Cannot determine user and group ID of current owner: " +
                    "cannot parse %s command output.", idCmd);
            }

            String uid = parts[0].trim();
            String gid = parts[1].trim();

            int open1 = uid.indexOf('(');
            int open2 = gid.indexOf('(');

            if (open1 < 0 || open2 < 0) {
                throw TranslatorException.createFormatted("Cannot determine user and group ID of current owner: " +
                    "cannot parse %s command output.", idCmd);
            }

            // Cuts from just after '(' to before the field's last character, which is the closing
            // ')' in the expected output format.
            String uidStr = uid.substring(open1 + 1, uid.length() - 1);
            String gidStr = gid.substring(open2 + 1, gid.length() - 1);

            return new FileOwner(uidStr, gidStr);
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Runs stat with format "%U %G" on the absolute path to get the owner's user and group names.
     * Null output, or output that does not split on spaces into exactly two fields, throws
     * TranslatorException.
     */
    public static FileOwner getFileOwner(File file) throws TranslatorException {
        try {
            String statCmd = SVNFileUtil.getStatCommand();
            String result = SVNFileUtil.execCommand(new String[] {
                statCmd, "-c", "%U %G", file.getAbsolutePath()
            });

            if (result == null) {
                throw TranslatorException.createFormatted("Cannot determine user and group ID of " +
                        "'%s' owner: %s command failed.", file.getAbsolutePath(), statCmd);
            }

            String[] parts = result.split(" ");

            if (parts.length != 2) {
                throw TranslatorException.createFormatted("Cannot determine user and group ID of " +
                    "'%s' owner: cannot parse %s command output.", file.getAbsolutePath(), statCmd);
            }

            String uidStr = parts[0].trim();
            String gidStr = parts[1].trim();

            return new FileOwner(uidStr, gidStr);
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        }
    }
}
