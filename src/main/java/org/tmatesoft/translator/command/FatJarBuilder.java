/*
 * Merges the entries of several library jars into one uncompressed jar, then checks that the
 * result can load the key classes on its own. Callers add jars one at a time with addJar, which
 * opens the output stream lazily on the first copied entry and records each entry name in a set
 * shared across calls. finish closes the stream, drops that set and returns the file's digest,
 * after which verify can be run against the written file. Failures in verify are only logged,
 * never thrown.
 */
package org.tmatesoft.translator.command;

import app.soldevel.RepoContext;

import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.JarUtils;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class FatJarBuilder {

    /**
     * Classes that verify must load from the finished jar alone; if any of their libraries was not
     * added, verify logs a failure.
     */
    private static final List REQUIRED_CLASSES = Arrays.asList(new Class[]{
            SubGit.class,
            SubGitDaemon.class,
            SubGitHook.class,
            Structure.class,
            Native.class,
            SVNRepository.class,
            RepoContext.class,
            Repository.class
    });

    private static final String META_INF_PREFIX = "META-INF/";
    /**
     * License files live under a product-specific folder: with a product named Foo the prefix is
     * "META-INF/Foo_licenses/", and entries under it are kept even though all other META-INF
     * entries are dropped.
     */
    private static final String LICENSE_PREFIX = META_INF_PREFIX + ProductInfo.getInstance().getName() + "_licenses/";

    private File fatJarFile;
    private JarOutputStream jarStream;
    /**
     * Names already written, so when two jars contain the same path the one added first wins. The
     * set is created on first use and cleared by finish.
     */
    private Set addedEntries;

    public FatJarBuilder(File fatJarFile) {
        this.fatJarFile = fatJarFile;
    }

    public void addJar(File jarFile) throws TranslatorException {
        ErrorLog.getInstance().logFormatted("Adding '%s' into fat jar", jarFile);

        // A missing jar is logged and skipped rather than failing the whole build.
        if (!jarFile.isFile()) {
            ErrorLog.getInstance().logFormatted("Jar file '%s' does not exist", jarFile);
            return;
        }

        JarFile libFile = null;
        byte[] buffer = new byte[16384];

        try {
            libFile = new JarFile(jarFile);
            for (Enumeration entries = libFile.entries(); entries.hasMoreElements(); ) {
                JarEntry libEntry = (JarEntry) entries.nextElement();
                if (libEntry.isDirectory() || isSkipped(libEntry)) {
                    continue;
                }

                JarEntry entry = new JarEntry(libEntry.getName());
                // STORED entries are written uncompressed. Such an entry must carry its size,
                // compressed size and CRC before putNextEntry, so these are copied from the source
                // entry, with the compressed size equal to the plain size.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(libEntry.getSize());
                entry.setCrc(libEntry.getCrc());
                entry.setCompressedSize(libEntry.getSize());

                getJarStream().putNextEntry(entry);

                InputStream input = libFile.getInputStream(libEntry);
                int count;
                // read returns -1 only at end of stream, so a zero-length read writes nothing and
                // the loop continues.
                while ((count = input.read(buffer, 0, buffer.length)) >= 0) {
                    getJarStream().write(buffer, 0, count);
                }
                getJarStream().closeEntry();
            }
        } catch (IOException ex) {
            throw TranslatorException.createFromCause(ex);
        } finally {
            if (libFile != null) {
                try {
                    libFile.close();
                } catch (IOException ex) {
                    ErrorLog.getInstance().logException(ex);
                }
            }
        }
    }

    /**
     * Call this after the last addJar. Because jarStream and the name set are reset, a later
     * addJar would open a new stream with no memory of earlier entries.
     */
    public String finish() {
        if (jarStream != null) {
            SVNFileUtil.closeFile(jarStream);
            jarStream = null;
        }
        addedEntries = null;

        return FileUtils.computeFileDigest(getFatJarFile());
    }

    public void verify() {
        if (fatJarFile == null) {
            ErrorLog.getInstance().logInfo("Fat jar file is not initialized yet.");
            return;
        }

        if (!fatJarFile.isFile()) {
            ErrorLog.getInstance().logInfo("Fat jar file does not exist.");
            return;
        }

        try {
            URL fatJarUrl = fatJarFile.toURI().toURL();
            // This class loader has only the bootstrap loader as parent, so a class found on the
            // current classpath is not used and each required class must come from the jar.
            URLClassLoader classLoader = new URLClassLoader(new URL[]{fatJarUrl}, null);

            for (Iterator iterator = REQUIRED_CLASSES.iterator(); iterator.hasNext(); ) {
                Class type = (Class) iterator.next();
                // Passing true initializes each class, so a failing static initializer or a
                // missing dependency surfaces here as a Throwable.
                Class.forName(type.getName(), true, classLoader);
                ErrorLog.getInstance().logFormatted("Fat jar test passed for class %s", type.getName());
            }
        } catch (Throwable th) {
            ErrorLog.getInstance().logThrowable(th, "Fat jar test failed.");
            return;
        }

        ErrorLog.getInstance().logInfo("Fat jar test passed.");
    }

    private JarOutputStream getJarStream() throws TranslatorException {
        if (jarStream == null) {
            Manifest manifest = JarUtils.createManifest();
            try {
                jarStream = new JarOutputStream(SVNFileUtil.openFileForWriting(getFatJarFile()), manifest);
            } catch (IOException ex) {
                throw TranslatorException.createFromCause(ex);
            } catch (SVNException ex) {
                throw TranslatorException.createFromCause(ex);
            }
        }
        return jarStream;
    }

    private File getFatJarFile() {
        return fatJarFile;
    }

    // skips META-INF entries other than license files, and entries already added
    private boolean isSkipped(JarEntry libEntry) {
        final String name = libEntry.getName();
        // For example, "META-INF/MANIFEST.MF" returns true here, so the manifest written by
        // getJarStream is the only one. META-INF names are rejected before they reach
        // addedEntries.
        if (name.startsWith(META_INF_PREFIX) && !name.startsWith(LICENSE_PREFIX)) {
            return true;
        }
        if (addedEntries == null) {
            addedEntries = new HashSet();
        }
        // Set.add returns false for a name seen before, which marks a duplicate as skipped.
        return !addedEntries.add(libEntry.getName());
    }
}
