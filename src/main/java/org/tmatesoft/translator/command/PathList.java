/*
 * Builds a list of File entries in one of two ways: from a string split on the platform path
 * separator, or, for a single entry, from the .jar files in a file or directory resolved against a
 * base. It renders the list back either as one joined path string or as paths relative to a given
 * file. The two static factories choose the parsing route, and instances only wrap the resulting
 * list.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class PathList {

  public static PathList ofPathString(String paths) {
    final List list = splitPaths(paths);
    return new PathList(list);
  }

  public static PathList ofBaseAndPath(File base, String paths) {
    final List list = collectPaths(base, paths);
    return new PathList(list);
  }

  /**
   * Holds File objects. getPaths returns this list itself, so a caller that changes it changes
   * this instance.
   */
  private final List paths;

  private PathList(List paths) {
    this.paths = paths;
  }

  public List getPaths() {
    return paths;
  }

  public String joinPaths() {
    final List list = getPaths();

    // An empty list gives an empty string rather than a lone separator.
    if (list.size() == 0) {
      return "";
    }

    if (list.size() == 1) {
      return ((File) list.get(0)).getPath();
    }

    // The first entry is written with getPath and the rest with getAbsolutePath. A relative jar
    // from listJars therefore stays relative only in first position; for example, [lib/a.jar,
    // lib/b.jar] on Unix gives lib/a.jar:<cwd>/lib/b.jar.
    final StringBuilder builder = new StringBuilder(((File) list.get(0)).getPath());
    for (int i = 1; i < list.size(); i++) {
      builder.append(File.pathSeparatorChar).append(((File) list.get(i)).getAbsolutePath());
    }
    return builder.toString();
  }

  public String toString() {
    return joinPaths();
  }

  public List toRelativePaths(File base, File file) {
    final List list = new ArrayList();
    // Both paths are made absolute, normalized to drop . and .. segments, and converted to forward
    // slashes, the form the SVNPathUtil checks compare.
    final String basePath = base.getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
    final String filePath = file.getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
    for (Iterator it = getPaths().iterator(); it.hasNext();) {
      final File path = (File) it.next();
      String relativePath = path.getAbsolutePath().replace(File.separatorChar, '/');
      // A path is made relative to file only when both it and file lie under base; otherwise its
      // absolute slash form is kept. Example: base /w, file /w/x and path /w/x/lib/a.jar give
      // lib/a.jar.
      if (SVNPathUtil.isAncestor(basePath, relativePath) && SVNPathUtil.isAncestor(basePath, filePath)) {
        relativePath = SVNPathUtil.getRelativePath(filePath, relativePath);
      }
      list.add(relativePath);
    }
    return list;
  }

  private static List collectPaths(File base, String path) {
    // When a separator is present, base is ignored and entries resolve against the working
    // directory. A single entry is instead treated as a jar file or a directory of jars.
    if (containsSeparator(path)) {
      return splitPaths(path);
    }
    return listJars(base, path);
  }

  private static boolean containsSeparator(String path) {
    return path.contains(File.pathSeparator);
  }

  private static List splitPaths(String path) {
    final List list = new ArrayList();
    final StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
    while (tokenizer.hasMoreTokens()) {
      final String token = tokenizer.nextToken();
      // StringTokenizer skips runs of separators, so it yields no empty tokens. A "." token
      // becomes the absolute working directory.
      if ("".equals(token) || ".".equals(token)) {
        list.add(new File("").getAbsoluteFile());
      } else {
        final File f = new File(token);
        list.add(f.getAbsoluteFile());
      }
    }
    return list;
  }

  private static List listJars(File base, String path) {
    final List list = new ArrayList();
    final File f = resolveFile(base, path);

    final File[] entries;
    // A plain file is taken alone, a directory contributes its direct children, and a missing path
    // gives no entries. The loop guard also covers listFiles returning null.
    if (f.isFile()) {
      entries = new File[]{f};
    } else if (f.isDirectory()) {
      entries = f.listFiles();
    } else {
      entries = null;
    }

    for (int i = 0; entries != null && i < entries.length; i++) {
      if (!entries[i].isFile()) {
        continue;
      }
      // Only regular files whose names end in lowercase .jar are kept, so a single non-jar file
      // yields an empty list, and subdirectories are not searched.
      if (!entries[i].getName().endsWith(".jar")) {
        continue;
      }
      list.add(entries[i]);
    }

    return list;
  }

  private static File resolveFile(File base, String path) {
    final File f = new File(path);
    // An absolute path ignores base entirely.
    return f.isAbsolute() ? f : new File(base, f.getPath());
  }

  public static boolean isDirectoryPath(File base, String path) {
    // A separator-delimited string is never treated as a directory, which matches collectPaths
    // splitting such strings instead of listing them.
    if (containsSeparator(path)) {
      return false;
    }
    return resolveFile(base, path).isDirectory();
  }
}
