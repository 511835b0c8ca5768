/*
 * Maps one root directory to the fixed file locations a Configuration needs, with almost
 * everything under a "subgit" data directory inside that root. Every getter builds a new File from
 * the root on each call, so nothing is cached and no file is created or checked. The
 * Subversion-side locations (pre- and post-commit hooks, svn dir, post-commit message file, db,
 * locks and hooks dirs) return null, yet the uuid file still points at "db/uuid" under the root.
 * For a root of /srv/r, logs resolve to /srv/r/subgit/logs and the report to
 * /srv/r/subgit/.run/report.
 */
package org.tmatesoft.translator.install;

import java.io.File;
import java.io.IOException;

import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class SubgitLayout implements Configuration {

	private static final String SUBGIT_DIR_NAME = "subgit";

	private static final String LOGS_DIR_NAME = "logs";
	private static final String LIB_DIR_NAME = "lib";
	private static final String RUN_DIR_NAME = ".run";

	private static final String CONFIG_DIR_NAME = "config";
	private static final String CONFIG_FILE_NAME = "config";
	private static final String ERROR_LOG_NAME = "error";
	private static final String REPORT_FILE_NAME = "report";
	private static final String PID_FILE_NAME = "daemon.pid";
	private static final String TMP_DIR_NAME = "tmp";
	private static final String AUTHORS_FILE_NAME = "authors.txt";
	private static final String FORMAT_FILE_NAME = "format";
	private static final String INFO_FILE_NAME = "info";
	private static final String PASSWD_FILE_NAME = "passwd";

	private final File rootDir;

	/**
	 * Canonicalizes the path first, resolving relative parts and symbolic links, so two spellings
	 * of one directory give the same layout; an IOException from that step is rethrown wrapped in
	 * a TranslatorException.
	 */
	public static SubgitLayout forPath(File path) throws TranslatorException {
		try {
			File absoluteFile = path.getCanonicalFile();
			if (absoluteFile == null) {
				throw TranslatorException.createFormatted("'%s' path cannot be resolved.", path);
			}

			return forCanonicalFile(absoluteFile);
		} catch (IOException e) {
			throw TranslatorException.createFromCause(e);
		}
	}

	/**
	 * Uses the given file as the root unchanged; callers must already pass a canonical path, as
	 * forPath does.
	 */
	public static SubgitLayout forCanonicalFile(File path) {
		return new SubgitLayout(path);
	}

	protected SubgitLayout(File path) {
		rootDir = path;
	}

	@Override
	public TranslatorRepository createContext(Environment env) {
		return TranslatorRepository.create(this, env);
	}

	@Override
	public File getDataDir() {
		return new File(getWorkDir(), SUBGIT_DIR_NAME);
	}

	@Override
	public File getLogDir() {
		return new File(getDataDir(), LOGS_DIR_NAME);
	}

	@Override
	public File getLibDir() {
		return new File(getDataDir(), LIB_DIR_NAME);
	}

	@Override
	public File getRunDir() {
		return new File(getDataDir(), RUN_DIR_NAME);
	}

	/**
	 * The config dir is the data dir itself. As a result, authors.txt from getAuthorsFile and config
	 * from getConfigFile sit directly in the data dir.
	 */
	@Override
	public File getConfigDir() {
		return getDataDir();
	}

	@Override
	public File getAuthorsFile() {
		return new File(getConfigDir(), AUTHORS_FILE_NAME);
	}

	@Override
	public File getConfigFile() {
		// Resolves to <root>/subgit/config; the name comes from CONFIG_DIR_NAME, whose text equals
		// CONFIG_FILE_NAME.
		return new File(getConfigDir(), CONFIG_DIR_NAME);
	}

	@Override
	public File getWorkDir() {
		return rootDir;
	}

	@Override
	public File getRunConfigFile() {
		// Has the same file name as getConfigFile but sits under .run, e.g.
		// <root>/subgit/.run/config.
		return new File(getRunDir(), CONFIG_DIR_NAME);
	}

	@Override
	public File getErrorLogDir() {
		return new File(getDataDir(), ERROR_LOG_NAME);
	}

	@Override
	public File getReportFile() {
		return new File(getRunDir(), REPORT_FILE_NAME);
	}

	@Override
	public File getPidFile() {
		return new File(getDataDir(), PID_FILE_NAME);
	}

	@Override
	public File getFormatFile() {
		return new File(getDataDir(), FORMAT_FILE_NAME);
	}

	@Override
	public File getInfoFile() {
		return new File(getRunDir(), INFO_FILE_NAME);
	}

	@Override
	public File getTempDir() {
		return new File(getDataDir(), TMP_DIR_NAME);
	}

	@Override
	public File getLinkFile() {
		// The file name comes from the product's registration key name, so it follows ProductInfo
		// rather than this layout.
		return new File(getDataDir(), ProductInfo.getInstance().getRegistrationKeyName());
	}

	@Override
	public File getPreCommitHook(OperatingSystem os) {
		// Returns null because this layout has no Subversion hooks; callers must handle null here
		// and in the other null-returning getters below.
		return null;
	}

	@Override
	public File getSvnDir() {
		return null;
	}

	@Override
	public File getPostCommitMessageFile() {
		return null;
	}

	@Override
	public File getPostCommitHook(OperatingSystem os) {
		return null;
	}

	@Override
	public File getDbDir() {
		return null;
	}

	@Override
	public File getLocksDir() {
		return null;
	}

	@Override
	public File getHooksDir() {
		return null;
	}

	@Override
	public ConfigSnapshot getSvnSettings() {
		return RepositoryConfigContext.fromConfig(this);
	}

	@Override
	public ConfigSnapshot getGitSettings() {
		return RepositoryConfigContext.fromRepository(this);
	}

	@Override
	public File getUuidFile() {
		// Resolved directly from the work dir as <root>/db/uuid, not through getDbDir, which
		// returns null in this layout.
		return new File(getWorkDir(), "db/uuid");
	}

	@Override
	public File getPasswdFile() {
		return new File(getDataDir(), PASSWD_FILE_NAME);
	}

}
