/*
 * Computes the File locations used by the tool inside a work tree and its git directory. Svn data
 * lives under gitDir/svn, and the tool's own files live under svn/.svngit. Paths built from ref
 * names or caller strings first pass isSafePath, and a null result means the path had a ".."
 * segment. Rev-map files follow two naming schemes: a plain .rev_map.<uuid> on Unix-like systems,
 * and on other systems an encoded name checked against the plain one.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.repo.ops.BranchName;
import app.repo.ops.RefNames;

import java.io.File;
import java.io.IOException;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * File naming utility class.
 *
 * Files and directories are named here in one place thus
 * layout of git and svn directories is defined here.
 */
public class RefName
{
	public static final String SVN_DIR_NAME = "svn";
	/**
	 * Directory under the svn root that holds this tool's own state.
	 */
	public static final String SVNGIT_DIR_NAME = ".svngit";

	/**
	 * Prefix that marks rev-map files within a ref's svn directory.
	 */
	private static final String REV_MAP_PREFIX = ".rev_map.";
	private static final String GIT_DIR_NAME = ".git";

	private final File gitDir;
	private final File workTree;

	// access

	public static RefName forWorkTree(File directory)
	{
		// For a work tree the git data sits in its .git subdirectory.
		File gitDir = new File(directory, GIT_DIR_NAME);
		return new RefName(directory, gitDir);
	}

	public static RefName forBareRepo(File baseDirectory)
	{
		// A bare repository has no separate work tree, so both fields point to the same directory.
		return new RefName(baseDirectory, baseDirectory);
	}

	private RefName(File workTree, File gitDir)
	{
		this.workTree = workTree;
		this.gitDir = gitDir;
	}

	// straight access

	public File getWorkTree()
	{
		return workTree;
	}

	public File getGitDir()
	{
		return gitDir;
	}

	public File getConfigFile()
	{
		// Fixed names contain no "..", so getGitDirFile cannot return null here.
		return Check.requireNonNull(getGitDirFile("config"));
	}

	public File getSvnDir()
	{
		return Check.requireNonNull(getGitDirFile("svn"));
	}

	public File getSvnRoot()
	{
		// The svn root and the svn dir are the same directory.
		return getSvnDir();
	}

	public File getSvngitDir()
	{
		return new File(getSvnRoot(), SVNGIT_DIR_NAME);
	}

	public File getSvngitConfigFile()
	{
		File dir = getSvngitDir();
		return new File(dir, "svngitkit.config");
	}

	public File getGitSvnModulesFile()
	{
		// Lives in the work tree, not the git dir; for a bare repository that is the repository
		// directory itself.
		return new File(workTree, ".gitsvnextmodules");
	}

	public File getExcludeFile()
	{
		return Check.requireNonNull(getGitDirFile("info/exclude"));
	}

	public File getAttributesFile()
	{
		return Check.requireNonNull(getGitDirFile("info/attributes"));
	}

	public File getReplaceCommitDir()
	{
		File dir = getSvngitDir();
		return new File(dir, "replace-commit");
	}

	public File getReplaceStateFile()
	{
		File dir = getReplaceCommitDir();
		return new File(dir, "state");
	}

	public File getMetadataDir()
	{
		return new File(getSvnRoot(), ".metadata");
	}

	public File getConfigBackupFile()
	{
		return new File(getSvngitDir(), "config.backup");
	}

	public File getObjectsDir()
	{
		return Check.requireNonNull(getGitDirFile("objects"));
	}

	public ObjectDirPaths getObjectDirectory()
	{
		return new ObjectDirPaths(getObjectsDir());
	}

	public File getDetachedRepoDir()
	{
		return new File(getSvngitDir(), "detachedRepository");
	}

	public File getFetchHeadFile()
	{
		return new File(getGitDir(), "FETCH_HEAD");
	}

	public File getOrigHeadFile()
	{
		return new File(getGitDir(), "ORIG_HEAD");
	}

	// tools

	public boolean isSvnOnlyLayout()
	{
		// True when the git dir has a config file but no nested .git entry; for a work tree that
		// checks .git/.git.
		return getConfigFile().exists() && !Check.requireNonNull(getGitDirFile(GIT_DIR_NAME)).exists();
	}

	public File getRevMapFile(String svnPath, String repoUuid)
	{
		// An unsafe path returns null before any directory is created.
		if (!isSafePath(svnPath)) {
			return null;
		}

		// Creates svn/<svnPath> so the rev-map file can later be written there.
		prepareSvnFile(svnPath);
		return getRevMapFileAt(svnPath, repoUuid);
	}

	public File findRevMapFile(String svnPath)
	{
		File svnDir = getSvnFile(svnPath);

		if (svnDir == null) {
			return svnDir;
		}

		// Files come back sorted, so the first .rev_map. name in that order wins.
		File[] files = IoUtils.listFilesSorted(svnDir);

		for (File file : files) {
			if (file.getName().startsWith(REV_MAP_PREFIX)) {
				return file;
			}
		}

		return null;
	}

	public File getRevMapFileForBranch(BranchName branchName, String repoUuid)
	{
		return getRevMapFileAt(branchName.resolve().getValue(), repoUuid);
	}

	public File getRevMapFileAt(String gitRoot, String repoUuid)
	{
		if (!isSafePath(gitRoot)) {
			return null;
		}

		// On Unix-like systems the name is always svn/<root>/.rev_map.<uuid>, with no encoding.
		if (RepoContext.isUnixLike()) /*UNIX*/ {
			return new File(getSvnFile(gitRoot), REV_MAP_PREFIX + repoUuid);
		}

		return resolveRevMapFile(gitRoot, repoUuid);
	}

	public void deleteSvnDir()
	{
		IoUtils.makeDirectory(getSvnRoot());
	}

	public boolean isRevMapFile(File file)
	{
		return file.getName().startsWith(REV_MAP_PREFIX);
	}

	public File ensureUnhandledLogFile(BranchName branchName)
	{
		// Makes sure the ref's svn directory exists before the log path is resolved.
		prepareSvnFile(branchName.resolve().getValue());
		return getUnhandledLogFile(branchName);
	}

	public File getUnhandledLogFile(BranchName branchName)
	{
		StringBuilder sb = new StringBuilder();
		// For a ref resolving to refs/remotes/trunk this builds refs/remotes/trunk/unhandled.log.
		sb.append(branchName.resolve());
		sb.append("/");
		sb.append("unhandled.log");
		String s = sb.toString();

		if (!isSafePath(s)) {
			return null;
		}

		File f = new File(getSvnRoot(), s);

		// A plain log under the svn root is preferred when present.
		if (f.exists()) {
			return f;
		}

		s = sb.append(".gz").toString();

		// The compressed variant is looked up under the git dir, not the svn root.
		f = getGitDirFile(s);

		if (f == null) {
			return null;
		}

		// When neither file exists, the plain svn-root path is returned (the ".gz" is cut off
		// again) so the caller can create it.
		return f.exists()
				? f
				: new File(getSvnRoot(), s.substring(0, s.length() - 3));
	}

	public File getLogFileFor(BranchName branchName)
	{
		String gitRoot = branchName.resolve().getValue();

		if (!isSafePath(gitRoot)) {
			return null;
		}

		// Per-ref log under gitDir/logs, e.g. logs/refs/heads/master.
		return new File(getLogsDir(), gitRoot);
	}

	public File getWorkTreeFile(String gitRoot)
	{
		if (!isSafePath(gitRoot)) {
			return null;
		}

		return new File(getWorkTree(), gitRoot);
	}


	/**
	 * Maps a file under the svn dir back to its ref name.
	 *
	 * @param file a file under the svn dir
	 * @return the ref name that the file's relative path maps to
	 */
	public BranchName branchFromPath(File file) throws ConfigException
	{
		// The relative path becomes the ref name: with svn dir /r/.git/svn, the file
		// /r/.git/svn/refs/remotes/trunk gives refs/remotes/trunk.
		String p = SVNPathUtil.getRelativePath(getSvnDir().getAbsolutePath(), file.getAbsolutePath());
		return RefNames.of(p).toRef();
	}

	public File getRefFile(BranchName branchName)
	{
		// Only full names starting with refs/ map to a loose ref file; short names return null.
		if (!branchName.getName().startsWith("refs/")) {
			return null;
		}

		String gitRoot = branchName.resolve().getValue();

		if (!isSafePath(gitRoot)) {
			return null;
		}

		return new File(getGitDir(), gitRoot); //it doesn't resolve "<tag>^{}"
	}

	public File getPackedRefsFile()
	{
		return new File(getGitDir(), "packed-refs");
	}

	// getters

	private File getSvnFile(String gitRoot)
	{
		if (!isSafePath(gitRoot)) {
			return null;
		}

		return new File(getSvnRoot(), gitRoot);
	}

	private File prepareSvnFile(String gitRoot)
	{
		if (!isSafePath(gitRoot)) {
			return null;
		}

		File file = new File(getSvnRoot(), gitRoot);
		IoUtils.makeDirectory(file);
		return file;
	}

	private File getGitDirFile(String path)
	{
		if (!isSafePath(path)) {
			return null;
		}

		return new File(gitDir, path);
	}

	private File getLogsDir()
	{
		return Check.requireNonNull(getGitDirFile("logs"));
	}

	// rejects paths that climb out through ".."
	private boolean isSafePath(String p)
	{
		// Any segment equal to ".." rejects the path, e.g. refs/../config; a name such as a..b is
		// one segment and passes.
		for (String s : (Iterable<String>) PathUtils.segments(p)) {
			if ("..".equals(s)) {
				return false;
			}
		}

		return true;
	}

	private File resolveRevMapFile(String svnFile, String repoUuid)
	{
		final String fixedUrl = encodeRevMapName(svnFile);
		File file = getSvnFile(svnFile);

		if (file == null) {
			return null;
		}

		// The encoded name is tried first, e.g. .rev_map.refs@remotes@trunk.<uuid>.
		file = new File(file, REV_MAP_PREFIX + fixedUrl + "." + repoUuid);

		// An existing encoded file always wins.
		if (file.isFile()) {
			return file;
		}

		String fp;
		String cp;

		try {
			// Non-null here, because the same path already gave a non-null file above.
			String canonicalSvnFile = getSvnFile(svnFile).getCanonicalPath();
			String abs = getSvnDir().getCanonicalPath();
			File f = new File(abs, svnFile);
			cp = f.getAbsolutePath();
			fp = canonicalSvnFile;
		}
		catch (IOException e) {
			// If a canonical path cannot be computed, no rev-map file is returned.
			return null;
		}

		// The canonical and absolute paths match only when no link or case change sits below the
		// canonical svn dir; then the plain .rev_map.<uuid> name is used, otherwise the missing
		// encoded name is kept.
		if (fp.replace(File.separatorChar, '/').equals(cp.replace(File.separatorChar, '/'))) {
			file = new File(getSvnFile(svnFile), REV_MAP_PREFIX + repoUuid);
		}

		return file;
	}

	// escapes '_', '@' and upper-case letters with '_', and turns '/' into '@'
	private static String encodeRevMapName(String url)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < url.length(); i++) {
			final char ch = url.charAt(i);

			// Example: refs/remotes/Trunk_x becomes refs@remotes@_Trunk__x, since 'T' and '_' get
			// a '_' prefix and '/' turns into '@'.
			if (ch == '_' || ('A' <= ch && ch <= 'Z') || ch == '@') {
				sb.append('_');
			}

			if (ch == '/') {
				sb.append('@');
			}
			else {
				sb.append(ch);
			}
		}

		return sb.toString();
	}
}
