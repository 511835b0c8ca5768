/*
 * Reads named entries from jar files as strings, matching each entry name against requested paths
 * that begin with a slash. readEntries scans one jar in a single forward pass and fills one result
 * slot per requested name; readFromFiles merges those results over several jars. openEntry instead
 * leaves the jar stream positioned at the matching entry and returns it, and the caller must close
 * it.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import app.soldevel.Check;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class JarEntryReader {

    /**
     * count adds one for each hit in each jar, duplicates included, and the scan stops once it
     * reaches the number of requested names; a later jar's hit replaces an earlier value, and
     * names never found stay null.
     */
    public static String[] readFromFiles(List files, String... entryNames) throws TranslatorException {
        if (entryNames == null || entryNames.length == 0) {
            return new String[0];
        }

        String[] result = new String[entryNames.length];
        int count = 0;

        for (Object file1 : files) {
            if (count == entryNames.length) {
                break;
            }

            File file = (File) file1;
            JarEntryReader reader = new JarEntryReader(file);
            String[] entries = reader.readEntries(entryNames);
            for (int i = 0; i < entries.length; i++) {
                String entry = entries[i];
                if (entry != null) {
                    result[i] = entry;
                    count++;
                }
            }
        }

        return result;
    }

    private final File file;

    public JarEntryReader(File file) {
        this.file = file;
    }

    /**
     * Returns null when no entry matches; otherwise the returned stream reads only the matched
     * entry's content.
     */
    public InputStream openEntry(String entryName) throws TranslatorException {
        try {
            InputStream is = SVNFileUtil.openFileForReading(getFile());
            JarInputStream jis = new JarInputStream(is);
            ZipEntry entry = findEntry(jis, entryName);
            if (entry == null) {
                // the stream is not handed out, so it is released here
                SVNFileUtil.closeFile(jis);
                SVNFileUtil.closeFile(is);
                return null;
            }
            return jis;
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    /**
     * Each match is read to its end before the scan goes on, because a JarInputStream moves only
     * forward; requesting {"/a.txt", "/b.txt"} from a jar that holds only a.txt gives [its
     * content, null].
     */
    public String[] readEntries(String... entryNames) throws TranslatorException {
        if (entryNames == null || entryNames.length == 0) {
            return new String[0];
        }

        String[] result = new String[entryNames.length];

        InputStream is = null;
        JarInputStream jis = null;

        try {
            is = SVNFileUtil.openFileForReading(getFile());
            jis = new JarInputStream(is);

            ZipEntry entry = findEntry(jis, entryNames);
            while (entry != null) {
                int index = indexOfName(entryNames, entryPath(entry));
                // findEntry returns only entries whose slash-prefixed name is requested, so this
                // lookup relies on entryPath adding the slash the same way.
                Check.check(index != -1);

                result[index] = SVNFileUtil.readFile(jis);

                entry = findEntry(jis, entryNames);
            }

            return result;
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        } finally {
            SVNFileUtil.closeFile(jis);
            SVNFileUtil.closeFile(is);
        }
    }

    private int indexOfName(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }

        return -1;
    }

    private String entryPath(ZipEntry entry) {
        String name = entry.getName();

        // Jar entry names have no leading slash, so one is added to match requested paths such as
        // '/META-INF/MANIFEST.MF'.
        return '/' + name;
    }

    /**
     * Skips entries that don't match; on return the stream is positioned at the returned entry's
     * data, or is exhausted when the result is null.
     */
    private ZipEntry findEntry(JarInputStream jis, String... entryNames) throws IOException {
        ZipEntry entry = jis.getNextEntry();

        while (entry != null) {
            String entryName = entry.getName();

            for (String path : entryNames) {
                if (path.equals('/' + entryName)) {
                    return entry;
                }
            }

            entry = jis.getNextEntry();
        }

        return null;
    }

    private File getFile() {
        return file;
    }

}
