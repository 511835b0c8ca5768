/*
 * Converts between a BranchLocator and the git-svn-id header field of a text. formatRef writes the
 * location into that field, parseRef reads it back, and shortName removes it. The value written
 * has the form root/svnPath@revision path. Parsing splits it at the first '@' and the first space
 * after it, then strips the encoded svnPath from the URL so the repository root is recovered.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.repo.ops.SvnUrl;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

public class GitSvnIdParser implements RefNameMapper {

	private static final String metadataKey= "git-svn-id";

	/**
	 * A new HeaderField is built on each call, always keyed by "git-svn-id".
	 */
	public static HeaderField defaultFormat() {
		return new HeaderField(metadataKey);
	}


	/**
	 * Sub-path appended after the repository root when formatting and stripped again when parsing.
	 */
	private final String svnPath;

	public GitSvnIdParser() {
		this("");
	}

	public GitSvnIdParser(final String svnPath) {
		this.svnPath= svnPath;
	}

	public String formatRef(final String ref, final BranchLocator metadata) {
		final HeaderField format= defaultFormat();
		return format.replaceValue(ref, formatLocation(metadata));
	}

	public BranchLocator parseRef(final String ref) throws ConfigException {
		final HeaderField format= defaultFormat();
		final String metadata= format.extractValue(ref);
		if (metadata == null)
			throw new ConfigException("Cannot parse metadata of the message: " + ref);

		return parseLocation(metadata);
	}

	public String shortName(final String ref) {
		final HeaderField format= defaultFormat();
		return format.removeValue(ref);
	}


	/**
	 * If appendPath throws ConfigException, the same text is built by plain string joining with a
	 * "/" separator.
	 */
	private String formatLocation(final BranchLocator location) {
		try {
			return location.getRepoRoot().appendPath(this.svnPath, false).toString() + "@" + location.getMinimalRevision() + " " + location.getPath();
		} catch (final ConfigException e) {
			return location.getRepoRoot().toString() + "/" + this.svnPath + "@" + location.getMinimalRevision() + " " + location.getPath();
		}
	}

	/**
	 * For "U@42 P", the revision is 42 and the path is P. U becomes the root after any trailing
	 * encoded svnPath is removed. A missing '@' or a missing space after it is rejected.
	 */
	private BranchLocator parseLocation(final String metadata) throws ConfigException {
		final int at= metadata.indexOf('@');
		final int sp= metadata.indexOf(' ', at);

		if (at == -1 || sp == -1)
			throw new ConfigException("Cannot parse log message");

		final SVNURL uri;
		try {
			final String name= metadata.substring(0, at);
			final String path= SVNEncodingUtil.uriEncode(this.svnPath);
			// The suffix is compared in URI-encoded form because the stored URL is encoded.
			if (name.endsWith(path)) {
				uri= SVNURL.parseURIEncoded(name.substring(0, name.length() - path.length()));
			} else {
				uri= SVNURL.parseURIEncoded(name);
			}
		} catch (final SVNException e) {
			throw new ConfigException("Cannot parse url in the log message", e);
		}

		final long rev;
		try {
			rev= Long.parseLong(metadata.substring(at + 1, sp));
		} catch (final NumberFormatException e) {
			throw new ConfigException("Cannot parse revision number in the log message", e);
		}

		final String path= metadata.substring(sp + 1);

		return new BranchLocator(SvnUrl.wrap(uri), rev, path);
	}

}
