/*
 * Keeps an ordered list of SVN submodule definitions and converts it to and from JGit Config text,
 * where each definition is a submodule subsection keyed by its path. Reading runs text through
 * readConfig, which validates each subsection and builds an ExternalDefinition through
 * ExternalBuilder, replacing the whole list. Writing runs writeConfig into a Config, then
 * formatConfig for sorted, repeatable text, then encodeText for bytes. load and save add file I/O
 * plus the RepoContext's encoder and line separator.
 */
package app.soldevel;

import app.svn.pathencoding.ContentEncoder;
import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.EntryKind;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;

public class SubmoduleList implements Iterable<ExternalDefinition> {

	private static final String SUBMODULE_SECTION = "submodule"; //$NON-NLS-1$

	static final String[] PROPERTY_NAMES = { "path", "owner", "url", "revision", "branch", "fetch", "branches", "tags", "remote", "type" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	/**
	 * Raw list of ExternalDefinition; insertion order is kept and duplicate names or paths are
	 * allowed.
	 */
	private final List entries = new ArrayList();

	public SubmoduleList() {
		super();
	}

	public Iterator<ExternalDefinition> iterator() {
		return entries.iterator();
	}

	@Override
	public String toString() {
		// Write failures become placeholder text, so a bad entry shows up in the string instead of
		// as an exception.
		Config config = new Config();
		try {
			writeConfig(config);
		} catch (ConfigException e) {
			return "<bad format>"; //$NON-NLS-1$
		} catch (RepoException e) {
			return "<unable to represent>"; //$NON-NLS-1$
		}

		return formatConfig(config);
	}

	public boolean isEmpty() {
		return entries.size() == 0;
	}

	/**
	 * Linear scan returning the first entry whose name equals the argument, or null; the argument
	 * must not be null, since equals is called on it.
	 */
	public ExternalDefinition findByName(String name) {

		Iterator it = entries.iterator();
		while (it.hasNext()) {
			ExternalDefinition def = (ExternalDefinition) it.next();
			if (name.equals(def.getName())) {
				return def;
			}
		}

		return null;
	}

	public String toTextWithSeparator(String separator) {
		return toString().replace("\n", separator); //$NON-NLS-1$
	}

	/**
	 * Replaces the current entries with those parsed from text; JGit syntax errors are wrapped as
	 * ConfigException.
	 */
	public void parseText(String text) throws ConfigException {
		Config config = new Config();
		try {
			config.fromText(text);
		} catch (ConfigInvalidException e) {
			throw new ConfigException(e);
		}
		readConfig(config);
	}

	public void load(File file, RepoContext context) throws RepoException {
		// The bytes are decoded with the context's URL mapper before parsing, the mirror of save.
		byte[] bytes = IoUtils.readFileBytes(file);
		String text = context.getSvnUrlMapper().decode(bytes);
		parseText(text);
	}

	public void save(File file, RepoContext context) throws RepoException {
		// Uses the context's line separator and its URL mapper as encoder, mirroring load.
		byte[] bytes = toBytes(context.getLineSeparator(), context.getSvnUrlMapper());
		IoUtils.writeBytes(file, bytes);
	}

	/**
	 * Matches on the name, as findByName does, so every entry with that name
	 * is removed.
	 */
	public void removeByName(String name) {
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			ExternalDefinition def = (ExternalDefinition) it.next();
			String defName = def.getName();
			// An entry whose name is null does not match.
			if (name.equals(defName)) {
				it.remove();
			}
		}
	}

	public void add(ExternalDefinition def) {
		entries.add(def);
	}

	/**
	 * The subsection key is the entry's path, with an empty path written as "/" rather than as an
	 * empty key.
	 */
	public String keyOf(ExternalDefinition external) {
		return emptyToRoot(external.getPath());
	}

	public void parseBytes(byte[] bytes, ContentEncoder encoder) throws RepoException {
		parseText(encoder.decode(bytes));
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Serialises via writeConfig and formatConfig, then swaps each "\n" for the given separator,
	 * so "\r\n" turns every line end into CR LF before encoding.
	 */
	public byte[] toBytes(String lineSeparator, ContentEncoder encoder) throws RepoException {
		Config config = new Config();
		writeConfig(config);
		String text = formatConfig(config);
		if (!"\n".equals(lineSeparator)) { //$NON-NLS-1$
			text = text.replace("\n", lineSeparator); //$NON-NLS-1$
		}
		return encodeText(encoder, text);
	}

	private byte[] encodeText(ContentEncoder encoder, String text) throws RepoException {
		// With returnDelims true, tab, CR and LF come back as single tokens and are written as raw
		// bytes, while the runs between them go through the encoder: "a\tb\n" yields encode("a"),
		// 0x09, encode("b"), 0x0A.
		StringTokenizer st = new StringTokenizer(text, "\t\r\n", true); //$NON-NLS-1$

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (st.hasMoreTokens()) {

			String token = st.nextToken();

			if ("\t".equals(token)) { //$NON-NLS-1$
				baos.write('\t');
			} else if ("\n".equals(token)) { //$NON-NLS-1$
				baos.write('\n');
			} else if ("\r".equals(token)) { //$NON-NLS-1$
				baos.write('\r');
			} else {
				try {
					baos.write(encoder.encode(token));
				} catch (IOException e) {
					throw RepoException.wrap(e);
				}
			}
		}

		return baos.toByteArray();
	}

	/**
	 * Swaps in def for the first entry with an equal path, keeping its position; when no path
	 * matches, the list is unchanged.
	 */
	public void replace2(ExternalDefinition def) { // $codepro.audit.disable
		String name = def.getPath();

		for (int idx = 0; idx < entries.size(); idx++) {
			ExternalDefinition d = (ExternalDefinition) entries.get(idx);
			if (d.getPath().equals(name)) {
				entries.set(idx, def);
				break;
			}
		}
	}

	/**
	 * Null stays null, "" becomes "/", anything else is returned as is.
	 */
	private String emptyToRoot(String path) {
		if (path == null) {
			return null; // $codepro.audit.disable returnNull
		}

		if (path.length() == 0) {
			return "/"; //$NON-NLS-1$
		}

		return path;
	}

	/**
	 * Removes at most one leading slash: "//a" gives "/a"; null passes through.
	 */
	private String stripLeadingSlash(String path) {
		if (path == null) {
			return null; // $codepro.audit.disable returnNull
		}

		if (path.startsWith("/")) { //$NON-NLS-1$
			return path.substring(1);
		}

		return path;
	}

	private void closeQuietly(Closeable out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private void readConfig(Config config) throws ConfigException {
		// The list is cleared before parsing, so a ConfigException part way through leaves only
		// the subsections already read.
		entries.clear();

		Set/*<String>*/ subsections = config.getSubsections(SUBMODULE_SECTION);

		try {
			for (Iterator/*<String>*/ iter = subsections.iterator(); iter.hasNext();) {
				String name = (String) iter.next();

				String owner = stripLeadingSlash(config.getString(SUBMODULE_SECTION, name, "owner")); //$NON-NLS-1$
				String path = stripLeadingSlash(config.getString(SUBMODULE_SECTION, name, "path")); //$NON-NLS-1$ 
				long revision = parseRevision(config.getString(SUBMODULE_SECTION, name, "revision")); //$NON-NLS-1$
				String url = config.getString(SUBMODULE_SECTION, name, "url"); //$NON-NLS-1$
				String branch = stripLeadingSlash(config.getString(SUBMODULE_SECTION, name, "branch")); //$NON-NLS-1$

				String fetch = config.getString(SUBMODULE_SECTION, name, "fetch"); //$NON-NLS-1$

				String branches = config.getString(SUBMODULE_SECTION, name, "branches"); //$NON-NLS-1$
				String tags = config.getString(SUBMODULE_SECTION, name, "tags"); //$NON-NLS-1$

				String remote = config.getString(SUBMODULE_SECTION, name, "remote"); //$NON-NLS-1$

				// Only the value "file" marks the entry strict; a missing type or any other value,
				// "dir" included, does not.
				boolean strict = "file".equals(config.getString(SUBMODULE_SECTION, name, "type")); //$NON-NLS-1$ //$NON-NLS-2$

				// Validation runs before ExternalUrl is built, so a missing url gets the clearer
				// message.
				validateEntry(name, path, url, branch, fetch);

				ExternalUrl remoteUrl = new ExternalUrl(url);

				ExternalBuilder builder = ExternalBuilder.defaults();
				builder.setOwner(owner);
				builder.setPath(path);
				builder.setRevision(revision);
				builder.setUrl(remoteUrl);
				// The subsection name is slash-stripped too, so the "/" key that keyOf writes for
				// an empty path reads back as an empty name.
				builder.setName(stripLeadingSlash(name));
				builder.setStrict(strict);
				ExternalBuilder nb = configureLayout(fetch, branches, tags, branch, builder, name);

				ExternalBuilder nb2 = applyRemote(remote, nb);

				ExternalDefinition exdef = nb2.build();

				entries.add(exdef);
			}
		} catch (IllegalArgumentException e) {
			throw new ConfigException(e);
		}
	}

	private ExternalBuilder applyRemote(String remote, ExternalBuilder nb) {
		// A missing remote key gives EntryKind.NONE rather than null, so each built entry has an
		// object finder for writeConfig's "remote" value.
		EntryKind finder = null;
		if (remote != null) {
			finder = new EntryKind(remote);
		} else {
			finder = EntryKind.NONE;
		}
		nb.setObjectFinder(finder);
		return nb;
	}

	private ExternalBuilder configureLayout(String fetch, String branches, String tags, String branch, ExternalBuilder builder, String submoduleName) throws ConfigException {
		// The layout is built first because the branch is looked up in it; both are then set on
		// the builder.
		Layout spec = parseLayout(fetch, branches, tags);
		Branch target = findBranch(branch, spec, submoduleName);

		builder.setRevisionSpec(spec);
		builder.setTarget(target);

		return builder;
	}

	private Branch findBranch(String branch, Layout spec, String submoduleName) throws ConfigException {
		// A missing branch is looked up as the empty path; a branch the layout has no spec for is
		// rejected with ConfigException.
		String b = branch;
		if (b == null) {
			b = ""; //$NON-NLS-1$
		}

		Branch x = spec.findSpecForBranchPath(b);
		if (x == null) {
			throw new ConfigException("Specified branch \"" + b + "\" in svn submodule \"" + submoduleName + "\" of contradicts the layout"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return x;
	}

	private Layout parseLayout(String fetch, String branches, String tags) throws ConfigException {
		Layout layout;

		// Without fetch, branches and tags are ignored even when present and the layout has no
		// parts.
		if (fetch == null) {
			layout = new Layout(null, null, null); // ignore branches/tags here
		} else {
			Branch f = Branch.parse(fetch);
			Branch b = Branch.parse(branches);
			Branch t = Branch.parse(tags);

			layout = new Layout(f, b, t);
		}
		return layout;
	}

	/**
	 * Checks run in the order path, url, then branch-needs-fetch, so only the first problem is
	 * reported.
	 */
	private void validateEntry(String name, String path, String url, String branch, String fetch) throws ConfigException {
		if (path == null) {
			throw new ConfigException("Cannot parse svn submodule \"" + name + "\": path specification is required"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (url == null) {
			throw new ConfigException("Cannot parse svn submodule \"" + name + "\": url specification is required"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if ((branch != null) && (fetch == null)) {
			throw new ConfigException("Cannot parse svn submodule \"" + name //$NON-NLS-1$
					+ "\": layout (fetch,branches,tags) specification is required if the branch is specified"); //$NON-NLS-1$
		}
	}

	private void writeConfig(Config config) throws ConfigException {

		// Each entry becomes one subsection keyed by keyOf, so two entries with the same path
		// share a subsection and the later one's values replace the earlier one's for every key
		// both write.
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			ExternalDefinition external = (ExternalDefinition) iter.next();

			String key = keyOf(external);

			ExternalUrl url = external.getUrl();

			config.setString(SUBMODULE_SECTION, key, "path", emptyToRoot(external.getPath())); //$NON-NLS-1$
			config.setString(SUBMODULE_SECTION, key, "owner", emptyToRoot(external.getOwner())); //$NON-NLS-1$
			config.setString(SUBMODULE_SECTION, key, "url", url.toString()); //$NON-NLS-1$
			long revision = external.getRevision();
			// -1 stands for HEAD and is left out; parseRevision reads the missing key back as -1.
			if (revision != -1L) {
				config.setLong(SUBMODULE_SECTION, key, "revision", revision); //$NON-NLS-1$
			}
			config.setString(SUBMODULE_SECTION, key, "branch", emptyToRoot(external.getTarget().getPath())); //$NON-NLS-1$

			Layout spec = external.getRevisionSpec();
			Branch fetch = spec.getTrunk();
			Branch branches = spec.getBranches();
			Branch tags = spec.getTags();

			if (fetch != null) {
				config.setString(SUBMODULE_SECTION, key, "fetch", fetch.toString()); //$NON-NLS-1$
			}
			if (branches != null) {
				config.setString(SUBMODULE_SECTION, key, "branches", branches.toString()); //$NON-NLS-1$
			}
			if (tags != null) {
				config.setString(SUBMODULE_SECTION, key, "tags", tags.toString()); //$NON-NLS-1$
			}

			config.setString(SUBMODULE_SECTION, key, "remote", external.getObjectFinder().toString()); //$NON-NLS-1$
			config.setString(SUBMODULE_SECTION, key, "type", external.isStrict() ? "file" : "dir"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		}
	}

	private static long parseRevision(String revision) throws ConfigException {
		// Absent, or "head" in any case, gives -1; "1234" gives 1234; anything else fails as
		// ConfigException.
		if (revision == null) {
			return -1L;
		}

		if ("head".equalsIgnoreCase(revision)) { //$NON-NLS-1$
			return -1L;
		}

		try {
			return Long.parseLong(revision);
		} catch (NumberFormatException e) {
			throw new ConfigException(e);
		}
	}

	private String formatConfig(Config config) {
		// Copies into a fresh Config with subsections sorted by name and keys sorted by
		// OrderedNameComparator, so equal lists give identical text whatever order their values
		// were set in.
		Config text = new Config();

		Set/*<String>*/ subsectionsSet = config.getSubsections(SUBMODULE_SECTION);
		List/*<String>*/ subsections = new ArrayList/*<String>*/(subsectionsSet);
		Collections.sort(subsections);

		for (Iterator/*<String>*/ sectionIt = subsections.iterator(); sectionIt.hasNext();) {
			String entry = (String) sectionIt.next();
			Set entryKeysSet = config.getNames(SUBMODULE_SECTION, entry);
			List entryKeys = new ArrayList(entryKeysSet);
			Collections.sort(entryKeys, new OrderedNameComparator());

			for (Iterator keyIt = entryKeys.iterator(); keyIt.hasNext();) {
				String name = (String) keyIt.next();
				String value = config.getString(SUBMODULE_SECTION, entry, name);
				text.setString(SUBMODULE_SECTION, entry, name, value);
			}
		}

		return text.toText();
	}
}
