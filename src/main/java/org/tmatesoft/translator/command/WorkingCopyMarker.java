/*
 * Describes a set of jars together with a product version, and installs them into a directory as
 * one fat jar, the JNA dispatch native library, a ".files" manifest mapping file names to digests,
 * and the saved version. A marker can be built from the running classpath, or read back from a
 * directory by loading its saved version and manifest and checking each listed file's digest.
 * installIfNeeded compares this marker with the one read from the directory and installs when that
 * one is missing or older. If any install step fails, the cleanup tasks recorded at the start are
 * run.
 */
package org.tmatesoft.translator.command;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.tasks.TaskStack;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

import app.errors.RepoException;
import app.soldevel.IoUtils;

public class WorkingCopyMarker {

    /**
     * Properties file, inside the install directory, that maps each installed file name to its
     * digest.
     */
    private static final String MANIFEST_NAME = ".files";
    /**
     * Base name given to System.mapLibraryName, which yields platform names such as
     * libjnidispatch.so or jnidispatch.dll.
     */
    public static final String JNI_DISPATCH_NAME = "jnidispatch";
    /**
     * Files merged into the fat jar. For a marker read from a directory, these are the files
     * listed in that directory's manifest.
     */
    private final List jars;
    private final ProductInfo binaries;

    /**
     * Returns null when any classpath entry is a directory.
     */
    public static WorkingCopyMarker fromInstallation(Environment env) {
        return fromDescriptor(env.getClassPathEntries(), ProductInfo.getInstance());
    }

    public static WorkingCopyMarker fromDescriptor(PathList classpath, ProductInfo version) {
        if(!containsOnlyFiles(classpath)) {
            return null;
        } else {
            List jars = classpath.getPaths();
            return new WorkingCopyMarker(jars, version);
        }
    }

    /**
     * Returns null when the directory has no saved version, when its manifest is missing or
     * unreadable, or when any listed file fails its digest check.
     */
    public static WorkingCopyMarker fromDirectory(File directory) {
        ProductInfo version = ProductInfo.loadFrom(directory);
        if(version == null) {
            return null;
        } else {
            List jars = readJars(directory);
            return jars == null?null:new WorkingCopyMarker(jars, version);
        }
    }

    public WorkingCopyMarker(List jars, ProductInfo binaries) {
        this.jars = jars;
        this.binaries = binaries;
    }

    public List getJars() {
        return this.jars;
    }

    public ProductInfo getVersion() {
        return this.binaries;
    }

    /**
     * True when the directory has no valid marker or holds an older version.
     */
    public boolean needsUpdate(File directory) {
        WorkingCopyMarker marker = fromDirectory(directory);
        return marker == null || this.isNewerThan(marker);
    }

    /**
     * The comparison is done by ProductInfo.isOlderThan, called on the other marker's version.
     */
    public boolean isNewerThan(WorkingCopyMarker other) {
        return other.getVersion().isOlderThan(this.getVersion());
    }

    public boolean installIfNeeded(File directory) throws TranslatorException {
        if(!this.needsUpdate(directory)) {
            return false;
        } else {
            this.doInstall(directory);
            return true;
        }
    }

    /**
     * The manifest lists the native library as well as the fat jar, so both appear in the result.
     * Entries come in Properties key order, not in the order they were written. A single mismatch
     * rejects the whole list.
     */
    private static List readJars(File root) {
        Properties jars = loadManifest(root);
        if(jars == null) {
            return null;
        } else {
            List list = new ArrayList();
            Iterator iterator = jars.keySet().iterator();

            while(iterator.hasNext()) {
                Object key = iterator.next();
                String jar = (String)key;
                String digest = jars.getProperty(jar);
                File file = new File(root, jar);
                if(!hasValidChecksum(file, digest)) {
                    return null;
                }

                list.add(file);
            }

            return list;
        }
    }

    private static boolean hasValidChecksum(File file, String digest) {
        String actualDigest = FileUtils.computeFileDigest(file);
        // A null digest from FileUtils counts as a mismatch.
        return actualDigest != null && actualDigest.equals(digest);
    }

    private void doInstall(File toDirectory) throws TranslatorException {
        // Previous directory contents are kept aside so they can be restored on failure.
        TaskStack cleanup = new TaskStack();
        cleanup.deleteFile(toDirectory);
        File temp = FileUtils.createTempDirectory(toDirectory);

        try {
            cleanup.moveChildren(toDirectory, temp);
            Properties manifest = new Properties();
            // The fat jar is built first because native extraction loads JNA from it. The manifest
            // is saved only after both files exist, so it lists both, and the version is written
            // last.
            List mainJar = this.buildFatJar(toDirectory, manifest);
            this.extractNativeLibrary(toDirectory, mainJar, manifest);
            saveManifest(toDirectory, manifest);
            this.getVersion().saveTo(toDirectory);
        } catch (Throwable ex) {
            cleanup.runAll();
            throw TranslatorException.createFromCause(ex);
        } finally {
            // The temporary directory is removed whether installation succeeds or fails.
            IoUtils.deleteRecursively(temp);
        }

    }

    private List buildFatJar(File directory, Properties manifest) throws TranslatorException {
        ProductInfo info = ProductInfo.getInstance();
        // For example, name "tool", version "1.2" and build "345" give "tool-1.2_345_fat.jar".
        String name = info.getName() + "-" + info.getVersion() + "_" + info.getBuildNumber() + "_fat.jar";
        File fatJar = new File(directory, name);
        FatJarBuilder builder = new FatJarBuilder(fatJar);
        Iterator iterator = this.getJars().iterator();

        while(iterator.hasNext()) {
            File jar = (File)iterator.next();
            builder.addJar(jar);
        }

        String checksum = builder.finish();
        builder.verify();
        manifest.setProperty(name, checksum);
        return Collections.singletonList(fatJar);
    }

    // Copies the JNA native dispatch library for the current platform out of the given classpath.
    private void extractNativeLibrary(File root, List classpath, Properties manifest) {
        // An empty classpath gives no URLs, so nothing is extracted and the manifest gets no
        // native entry.
        URL[] urls = this.toUrls(classpath);
        if(urls != null && urls.length != 0) {
            File nativeFile = null;

            try {
                String libraryName = System.mapLibraryName(JNI_DISPATCH_NAME);
                String arch = System.getProperty("os.arch");
                String os = System.getProperty("os.name");
                // Loading Native through a new loader over the fat jar makes the resource path,
                // and the library itself, come from the bundled JNA. The lookup method is called
                // reflectively with access checks turned off.
                ClassLoader loader = new URLClassLoader(urls);
                Class nativeClass = loader.loadClass(Native.class.getName());
                Method pathMethod = nativeClass.getDeclaredMethod("getNativeLibraryResourcePath", new Class[]{Integer.TYPE, String.class, String.class});
                pathMethod.setAccessible(true);
                Object prefix = pathMethod.invoke((Object)null, new Object[]{Integer.valueOf(Platform.getOSType()), arch, os});
                InputStream resource = nativeClass.getResourceAsStream((String)prefix + "/" + libraryName);
                // When this platform has no bundled library, the method returns without writing a
                // file or adding a manifest entry.
                if(resource == null) {
                    return;
                }

                nativeFile = new File(root, libraryName);
                FileOutputStream fileStream = null;
                OutputStream out = null;

                try {
                    fileStream = new FileOutputStream(nativeFile);
                    out = new BufferedOutputStream(fileStream);
                    byte[] buffer = new byte[4096];

                    int read;
                    while((read = resource.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException ex) {
                    ErrorLog.getInstance().logException(ex);
                } finally {
                    SVNFileUtil.closeFile(resource);
                    SVNFileUtil.closeFile(out);
                    SVNFileUtil.closeFile(fileStream);
                }
            } catch (Throwable ex) {
                ErrorLog.getInstance().logException(ex);
            }

            // A digest is recorded only when a file was actually written.
            if(nativeFile != null && nativeFile.isFile()) {
                String digest = FileUtils.computeFileDigest(nativeFile);
                if(digest != null) {
                    manifest.setProperty(nativeFile.getName(), digest);
                }
            }

        }
    }

    private URL[] toUrls(List classpath) {
        List list = new ArrayList(classpath.size());
        Iterator iterator = classpath.iterator();

        while(iterator.hasNext()) {
            File file = (File)iterator.next();

            try {
                list.add(file.toURI().toURL());
            } catch (MalformedURLException ex) {
                ErrorLog.getInstance().logException(ex);
            }
        }

        return (URL[])list.toArray(new URL[list.size()]);
    }

    /**
     * Storage errors of both kinds are wrapped in TranslatorException, which makes doInstall run
     * its cleanup.
     */
    private static void saveManifest(File root, Properties files) throws TranslatorException {
        File dst = manifestFile(root);
        OutputStream out = null;

        try {
            out = IoUtils.openForWriting(dst, false);
            files.store(out, "");
        } catch (RepoException ex) {
            throw TranslatorException.createFromCause(ex);
        } catch (IOException ex) {
            throw TranslatorException.createFromCause(ex);
        } finally {
            IoUtils.closeQuietly(out);
        }

    }

    /**
     * Returns null, after logging, when the manifest cannot be opened or read; callers treat that
     * as having no valid install.
     */
    private static Properties loadManifest(File root) {
        File src = manifestFile(root);
        InputStream in = null;
        Properties files = new Properties();

        try {
            in = IoUtils.openForReading(src);
            files.load(in);
        } catch (IOException ex) {
            ErrorLog.getInstance().logException(ex);
            return null;
        } catch (RepoException ex) {
            ErrorLog.getInstance().logException(ex);
            return null;
        } finally {
            IoUtils.closeQuietly((Closeable) in);
        }

        return files;
    }

    private static File manifestFile(File root) {
        return new File(root, MANIFEST_NAME);
    }

    /**
     * Stops at the first directory and returns false. An empty list, or paths that do not exist,
     * pass because neither counts as a directory.
     */
    public static boolean containsOnlyFiles(PathList classpath) {
        Iterator iterator = classpath.getPaths().iterator();

        File path;
        do {
            if(!iterator.hasNext()) {
                return true;
            }

            path = (File)iterator.next();
        } while(!path.isDirectory());

        return false;
    }
}
