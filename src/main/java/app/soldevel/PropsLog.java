/*
 * Keeps an append-only text log of empty directories and of directory and file properties, grouped
 * under revision lines, and gzip-compressed when the file name ends in .gz. A PropsLog instance
 * writes entries through one PrintWriter, URL-encoding each path and value in UTF-8 so that fields
 * contain no spaces. The static readers replay the log from its start, applying adds and deletes
 * in order, and can stop after a given revision. readEmptyDirs yields the surviving empty
 * directories, and readProps yields a map from decoded path to its current properties. A missing
 * log reads as empty.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.errors.RepoException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropsLog
{
    /**
     * Entry lines start with two spaces and a tag, which is how the readers tell entries apart
     * from unindented revision lines beginning with r.
     */
    private static final String ADDED_EMPTY_DIR_PREFIX   = "  +empty_dir: ";
    private static final String DELETED_EMPTY_DIR_PREFIX = "  -empty_dir: ";
    private static final String ADDED_DIR_PROP_PREFIX    = "  +dir_prop: ";
    private static final String DELETED_DIR_PROP_PREFIX  = "  -dir_prop: ";
    private static final String ADDED_FILE_PROP_PREFIX   = "  +file_prop: ";
    private static final String DELETED_FILE_PROP_PREFIX = "  -file_prop: ";

    /**
     * Replays the log into a set of decoded directory paths. An added entry inserts its path; a
     * deleted entry removes every recorded path that PathUtils.isPathPrefix matches against it.
     * With maxRev -1 the whole file is read. Otherwise reading stops at the first revision line
     * above maxRev: for maxRev 5 with lines r4, r5, r6, the entries under r4 and r5 apply and
     * nothing from r6 on does.
     */
    public static Set readEmptyDirs(File file, long maxRev) throws RepoException {
        Set set = new HashSet();
        Reader reader = openReader(file);
        // A missing file yields the shared immutable empty set, so in that case callers cannot
        // modify the result, unlike the HashSet returned otherwise.
        if (reader == null)
            return Collections.EMPTY_SET;
        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Revision lines are parsed only when a limit is set. With -1 they fail the
                // two-space test below and are skipped.
                if (maxRev != -1 && line.startsWith("r")) {
                    String revString = line.substring("r".length());
                    long revision;
                    try {
                        revision = Long.parseLong(revString);
                    } catch (NumberFormatException e) {
                        // A revision marker whose tail is not a number is raised as a
                        // ConfigException instead of being skipped.
                        throw new ConfigException(e);
                    }
                    if (revision > maxRev)
                        break;
                    // A revision line within the limit carries no data itself, so reading moves on
                    // to the next line.
                    continue;
                }
                if (!line.startsWith("  "))
                    continue;
                if (line.startsWith(ADDED_EMPTY_DIR_PREFIX)) {
                    String encodedDir = line.substring(ADDED_EMPTY_DIR_PREFIX.length());
                    String dir = decodePath(encodedDir);
                    set.add(dir);
                } else if (line.startsWith(DELETED_EMPTY_DIR_PREFIX)) {
                    String encodedDir = line.substring(DELETED_EMPTY_DIR_PREFIX.length());
                    String dir = decodePath(encodedDir);
                    for (Iterator iter = set.iterator(); iter.hasNext(); ) {
                        String emptyDir = (String)iter.next();
                        // Removal goes through the iterator because the set is being walked;
                        // removing from the set directly inside this loop would throw
                        // ConcurrentModificationException.
                        if (PathUtils.isPathPrefix(emptyDir, dir, false))
                            iter.remove();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw RepoException.wrap(e);
        } catch (IOException e) {
            // decodePath's UnsupportedEncodingException is an IOException, so a decoding failure
            // is also wrapped here.
            throw RepoException.wrap(e);
        } finally {
            // The reader is closed whether the replay finishes, stops at the revision limit, or
            // throws.
            closeReader(reader);
        }
        return set;
    }

    /**
     * Replays the log into a map from decoded path to a map of property name to SVNPropertyValue,
     * with the same maxRev rule as readEmptyDirs. Directories and files share one key space. An
     * empty-dir entry adds an empty property map only when the path has none yet, so it never
     * clears known properties.
     */
    public static Map readProps(File file, long maxRev) throws RepoException {
        Map map = new HashMap();
        Reader reader = openReader(file);
        // As in readEmptyDirs, a missing file gives the shared immutable empty map.
        if (reader == null)
            return Collections.EMPTY_MAP;
        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (maxRev != -1 && line.startsWith("r")) {
                    String revString = line.substring("r".length());
                    long revision;
                    try {
                        revision = Long.parseLong(revString);
                    } catch (NumberFormatException e) {
                        throw new ConfigException(e);
                    }
                    if (revision > maxRev)
                        break;
                    continue;
                }
                if (!line.startsWith("  "))
                    continue;
                if (line.startsWith(ADDED_EMPTY_DIR_PREFIX)) {
                    String encodedDir = line.substring(ADDED_EMPTY_DIR_PREFIX.length());
                    String dir = decodePath(encodedDir);
                    if (map.get(dir) == null)
                        map.put(dir, new HashMap());
                } else if (line.startsWith(DELETED_EMPTY_DIR_PREFIX)) {
                    String encodedDir = line.substring(DELETED_EMPTY_DIR_PREFIX.length());
                    String dir = decodePath(encodedDir);
                    // Deleting an empty directory drops the whole property map of every key that
                    // the prefix test matches. Removal goes through the key-set iterator so the
                    // map is not changed behind the loop.
                    for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
                        String emptyDir = (String)iter.next();
                        if (PathUtils.isPathPrefix(emptyDir, dir, false))
                            iter.remove();
                    }
                } else if (line.startsWith(ADDED_DIR_PROP_PREFIX)) {
                    String rest = line.substring(ADDED_DIR_PROP_PREFIX.length());
                    Tokenizer tokens = new Tokenizer(rest);
                    // URLEncoder turns spaces into +, so encoded fields contain no spaces and a
                    // well-formed add line splits into exactly path, name and value; any other
                    // count is rejected.
                    if (tokens.countTokens() != 3)
                        throw new RepoException("Bad " + file + " file format");
                    String encodedDir = tokens.nextToken();
                    String dir = decodePath(encodedDir);
                    String propName = tokens.nextToken();
                    String encodedPropValue = tokens.nextToken();
                    SVNPropertyValue propValue = decodeValue(encodedPropValue);
                    Map propMap = (Map)map.get(dir);
                    if (propMap == null) {
                        propMap = new HashMap();
                        map.put(dir, propMap);
                    }
                    propMap.put(propName, propValue);
                } else if (line.startsWith(DELETED_DIR_PROP_PREFIX)) {
                    String rest = line.substring(DELETED_DIR_PROP_PREFIX.length());
                    Tokenizer tokens = new Tokenizer(rest);
                    // A delete line carries only the path and the property name.
                    if (tokens.countTokens() != 2)
                        throw new RepoException("Bad line in " + file + ": \"" + line + "\"");
                    String encodedDir = tokens.nextToken();
                    String dir = decodePath(encodedDir);
                    String propName = tokens.nextToken();
                    Map propMap = (Map)map.get(dir);
                    // Deleting a property of a path not seen before still creates an empty map, so
                    // that path appears as a key afterwards.
                    if (propMap == null) {
                        propMap = new HashMap();
                        map.put(dir, propMap);
                    }
                    propMap.remove(propName);
                } else if (line.startsWith(ADDED_FILE_PROP_PREFIX)) {
                    String rest = line.substring(ADDED_FILE_PROP_PREFIX.length());
                    Tokenizer tokens = new Tokenizer(rest);
                    if (tokens.countTokens() != 3)
                        throw new RepoException("Bad line in " + file + ": \"" + line + "\"");
                    // Like directory entries, file paths are decoded before being used as keys.
                    String file_ = decodePath(tokens.nextToken());
                    String propName = tokens.nextToken();
                    String encodedPropValue = tokens.nextToken();
                    Map propMap = (Map)map.get(file_);
                    if (propMap == null) {
                        propMap = new HashMap();
                        map.put(file_, propMap);
                    }
                    propMap.put(propName, decodeValue(encodedPropValue));
                } else if (line.startsWith(DELETED_FILE_PROP_PREFIX)) {
                    String rest = line.substring(DELETED_FILE_PROP_PREFIX.length());
                    Tokenizer tokens = new Tokenizer(rest);
                    if (tokens.countTokens() != 2)
                        throw new RepoException("Bad line in " + file + ": \"" + line + "\"");
                    // The same decoding and map-creation rules apply as for the add case above.
                    String file_ = decodePath(tokens.nextToken());
                    String propName = tokens.nextToken();
                    Map propMap = (Map)map.get(file_);
                    if (propMap == null) {
                        propMap = new HashMap();
                        map.put(file_, propMap);
                    }
                    propMap.remove(propName);
                }
            }
        } catch (FileNotFoundException e) {
            // A FileNotFoundException while reading yields a fresh mutable empty map instead of an
            // error.
            return new HashMap();
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            closeReader(reader);
        }
        return map;
    }

    /**
     * PrintWriter does not throw on write failures, so none of the entry methods raise I/O errors.
     */
    private PrintWriter writer;

    /**
     * Opens the log for appending, with gzip output chosen by the .gz suffix. If opening throws
     * FileNotFoundException, for example because the parent directory does not exist, the
     * constructor creates that directory and opens the file fresh without append.
     */
    public PropsLog(File file) throws RepoException {
        OutputStreamWriter writer;
        try {
            if (file.getName().endsWith(".gz"))
                writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file, true)));
            else
                writer = new FileWriter(file, true);
        } catch (FileNotFoundException e) {
            try {
                IoUtils.ensureDirectory(file.getParentFile());
                if (file.getName().endsWith(".gz"))
                    writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file, false)));
                else
                    writer = new FileWriter(file, false);
            } catch (IOException ex) {
                throw RepoException.wrap(ex);
            }
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
        // Output is not flushed automatically. Call flush or close to push entries to the file,
        // and close a .gz log so that GZIPOutputStream writes its trailer.
        this.writer = new PrintWriter(writer);
    }

    public void writeRevision(long revision) {
        // Revision lines are an unindented r plus the number, for example r42; the readers parse
        // the number back with Long.parseLong.
        writer.println("r" + revision);
    }

    public void addEmptyDir(String dir) {
        writer.println(ADDED_EMPTY_DIR_PREFIX + encodePath(dir));
    }

    public void deleteEmptyDir(String dir) {
        writer.println(DELETED_EMPTY_DIR_PREFIX + encodePath(dir));
    }

    public void addFileProp(String file, String propName, SVNPropertyValue propValue) {
        // Fields are joined by single spaces: the tag, the encoded path, the raw property name and
        // the encoded value. For example, path a b with name x and value 1 becomes the tag
        // followed by a+b x 1.
        writer.println(ADDED_FILE_PROP_PREFIX + encodePath(file) + " " + propName + " " + encodeValue(propValue));
    }

    public void deleteFileProp(String file, String propName) {
        // Delete lines carry no value, matching the two-token check in readProps.
        writer.println(DELETED_FILE_PROP_PREFIX + encodePath(file) + " " + propName);
    }

    public void addDirProp(String dir, String propName, SVNPropertyValue propValue) {
        writer.println(ADDED_DIR_PROP_PREFIX + encodePath(dir) + " " + propName + " " + encodeValue(propValue));
    }

    public void deleteDirProp(String dir, String propName) {
        writer.println(DELETED_DIR_PROP_PREFIX + encodePath(dir) + " " + propName);
    }

    public void flush() {
        writer.flush();
    }

    public void close() {
        IoUtils.closeQuietly(writer);
    }

    private String encodeValue(SVNPropertyValue propValue) {
        // The value is turned into a string and then encoded like a path, so readProps rebuilds it
        // with SVNPropertyValue.create from the decoded text.
        return encodePath(SVNPropertyValue.getPropertyAsString(propValue));
    }

    private String encodePath(String path) {
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback returning the
            // raw path is not expected to run. For example, dir/a b encodes to dir%2Fa+b.
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return path;
        }
    }

    private static SVNPropertyValue decodeValue(String str) throws UnsupportedEncodingException {
        return SVNPropertyValue.create(decodePath(str));
    }

    private static String decodePath(String path) throws UnsupportedEncodingException {
        // Reverses encodePath: + becomes a space again and %2F becomes a slash, so dir%2Fa+b
        // decodes to dir/a b.
        return URLDecoder.decode(path, "UTF-8");
    }

    private static Reader openReader(File file) throws RepoException {
        if (file.getName().endsWith(".gz")) {
            InputStream inputStream;
            try {
                // A missing .gz file reads as absent, the same as a missing plain file below.
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
            try {
                // The GZIPInputStream constructor reads the gzip header, so a file that is not
                // gzip fails here. The raw stream is closed before the error is wrapped.
                inputStream = new GZIPInputStream(inputStream);
            } catch (IOException e) {
                IoUtils.closeQuietly((Closeable)inputStream);
                throw RepoException.wrap(e);
            }
            // InputStreamReader and FileReader both decode with the platform default charset,
            // while encoded paths and values are plain ASCII.
            return new InputStreamReader(inputStream);
        }
        try {
            return new FileReader(file);
        } catch (FileNotFoundException e) {
            // this log file is optional
            return null;
        }
    }

    private static void closeReader(Reader reader) {
        IoUtils.closeQuietly(reader);
    }
}
