/*
 * Holds one SVN remote's settings: its name, a URL pair, an optional replacement UUID, a branch
 * layout and a hidden flag. Instances are either read from a PropertyBag subsection named after
 * the remote or built directly from values. Reading goes through readValue, readBranch and
 * readBranches, and the layout is then checked for overlapping bindings. saveConfig writes the
 * same keys back: fetch, branches, tags, additional-branches and rewriteUUID. URL settings go
 * through RepoContext in both directions, via resolveSvnProvider and saveSvnProvider.
 */
package app.soldevel;

import app.errors.RepoException;
import app.errors.ConfigException;
import app.repo.ops.Branch;
import app.repo.ops.EntryKind;
import app.repo.ops.SvnUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Notion of the remote SVN repository for git.
 */
public class BranchEntry {

	/**
	 * Separates entries in the additional-branches value; setBranches joins with it and
	 * readBranches splits on it.
	 */
	private static final char LIST_SEPARATOR = ';';
	private final EntryKind remoteName;
	private final ConfigEntry urls;
	private final String rewriteUuid;
	private final Layout branchConfig;
	private final boolean hidden;

	/**
	 * The root URL comes first here but second in the constructor, so the arguments are reordered
	 * on the way in.
	 */
	public static BranchEntry create(SvnUrl rootUrl, EntryKind remoteName,
			Layout branchConfig, SvnUrl urlHead, String rewriteUuid,
			boolean hidden) {
		return new BranchEntry(remoteName, rootUrl, branchConfig,
				urlHead, rewriteUuid, hidden);
	}
	
	/**
	 * The given URL is passed in the constructor's root position and the head is null, so
	 * getRootUrl returns it and getEffectiveUrl picks it.
	 */
	public static BranchEntry createWithoutRoot(SvnUrl urlHead,
			EntryKind remoteName, Layout branchConfig, boolean hidden) {
		return new BranchEntry(remoteName, urlHead, branchConfig,
				null, null, hidden);
	}
	
	public BranchEntry(RepoContext configSource, EntryKind remoteName,
			PropertyBag propertyBag, String sectionName) throws RepoException {
		this(configSource, remoteName, propertyBag, sectionName, false);
	}

	/**
	 * Reads every setting from the subsection named after the remote inside sectionName. A key
	 * that is missing or empty gives a null branch, or a null list for additional-branches.
	 * Construction fails with RepoException if the resulting layout has two intersecting bindings.
	 */
	public BranchEntry(RepoContext configSource, EntryKind remoteName,
			PropertyBag propertyBag, String sectionName, boolean readOnly)
			throws RepoException {
		this.remoteName = remoteName;
		this.urls = loadUrlConfig(configSource, propertyBag, sectionName);
		this.rewriteUuid = readValue(propertyBag, sectionName, "rewriteUUID",
				false);
		Branch trunk = readBranch(propertyBag, sectionName, "fetch");
		Branch branchSpec = readBranch(propertyBag, sectionName, "branches");
		Branch tagSpec = readBranch(propertyBag, sectionName, "tags");
		Collection additions = readBranches(propertyBag, sectionName,
				"additional-branches");
		this.branchConfig = new Layout(trunk, branchSpec, tagSpec, additions);

		// The readOnly flag is stored as the hidden flag; RemoteConfigs passes true only for the
		// hidden-remote section.
		this.hidden = readOnly;

		checkBranchIntersection(branchConfig);
	}

	/**
	 * Unlike the config-reading constructor, this one and the TreePair one below do not run
	 * checkBranchIntersection.
	 */
	public BranchEntry(EntryKind remoteName, ConfigEntry urls,
			Layout branchConfig, String rewriteUUID, boolean hidden) {
		this.remoteName = remoteName;
		this.branchConfig = branchConfig;
		this.urls = urls;
		this.rewriteUuid = rewriteUUID;
		this.hidden = hidden;
	}
	
	public BranchEntry(EntryKind remoteName, SvnUrl rootUrl,
			Layout branchConfig, SvnUrl urlHead, String rewriteUuid,
			boolean hidden) {
		this(remoteName, new TreePair(rootUrl, urlHead),
				branchConfig, rewriteUuid, hidden);
	}

	public EntryKind getRemoteName() {
		return remoteName;
	}

	public SvnUrl getRootUrl() {
		return getUrlConfig().getRootUrl();
	}
	
	public SvnUrl getUrlHead() {
		return getUrlConfig().getHeadUrl();
	}
	
	public SvnUrl getRepositoryRoot() throws ConfigException {
		return getEffectiveUrl().withoutUserInfo();
	}

	/**
	 * Prefers the root URL and falls back to the head URL when no root is set.
	 */
	public SvnUrl getEffectiveUrl() {
		SvnUrl rootUrl = getRootUrl();
		return rootUrl == null ? getUrlHead() : rootUrl;
	}

	public String getRewriteUuid() {
		return rewriteUuid;
	}

	public Layout getBranchConfig() {
		return branchConfig;
	}

	public boolean isHidden() {
		return hidden;
	}

	public ConfigEntry getUrlConfig() {
		return urls;
	}

	/**
	 * Each optional key is either written or unset, so a value cleared in memory also disappears
	 * from the bag instead of keeping its old text.
	 */
	public void saveConfig(RepoContext configSource,
			PropertyBag propertyBag, String sectionName)
			throws RepoException {
		saveUrlConfig(configSource, propertyBag, sectionName);
		if (rewriteUuid != null)
			setValue(propertyBag, sectionName, "rewriteUUID", rewriteUuid);
		else
			unsetValue(propertyBag, sectionName, "rewriteUUID");
		setBranch(propertyBag, sectionName, "fetch", branchConfig
				.getTrunk());
		setBranch(propertyBag, sectionName, "branches", branchConfig
				.getBranches());
		setBranch(propertyBag, sectionName, "tags", branchConfig
				.getTags());
		setBranches(propertyBag, sectionName, "additional-branches",
				branchConfig.getExtraRefs());
	}
	
	private void saveUrlConfig(RepoContext configSource,
			PropertyBag propertyBag, String sectionName) throws RepoException {
		configSource.saveSvnProvider(propertyBag, sectionName,
				remoteName.toString(),
				getUrlConfig());
	}

	private void setValue(PropertyBag propertyBag, String sectionName,
			String key, String value) {
		propertyBag.setSubsectionString(sectionName, remoteName.toString(),
				key, value);
	}

	private void unsetValue(PropertyBag propertyBag, String sectionName,
			String key) {
		propertyBag.unsetValue(sectionName, remoteName.toString(), key);
	}

	/**
	 * Values live at sectionName, subsection remote name, key; when required is true, a null value
	 * throws with the section and key in the message.
	 */
	private String readValue(PropertyBag propertyBag, String sectionName,
			String key, boolean required) throws RepoException {
		String value = propertyBag.getString(sectionName,
				remoteName.toString(), key);
		if (required && value == null)
			throw new RepoException("Missing parameter of svn-remote "
					+ sectionName + ": " + key);
		return value;
	}

	private void setBranch(PropertyBag propertyBag, String sectionName,
			String key, Branch trunkSpec) {
		if (trunkSpec == null) {
			unsetValue(propertyBag, sectionName, key);
		} else
			setValue(propertyBag, sectionName, key, trunkSpec.toString());
	}

	/**
	 * A null or empty collection removes the key. Otherwise the entries are joined with ';' and
	 * the trailing separator is cut: branches a and b give "a;b;", which becomes "a;b".
	 */
	private void setBranches(PropertyBag propertyBag, String sectionName,
			String key, Collection branches) {
		if (branches == null || branches.isEmpty())
			unsetValue(propertyBag, sectionName, key);
		else {
			StringBuilder buffer = new StringBuilder();
			for (Iterator i = branches.iterator(); i.hasNext();) {
				Branch branch = (Branch) i.next();
				buffer.append(branch.toString()).append(LIST_SEPARATOR);
			}
			String value = buffer.toString();
			// Safe because this branch only runs with at least one element, so the buffer ends
			// with a separator.
			value = value.substring(0, value.length() - 1);
			setValue(propertyBag, sectionName, key, value);
		}
	}

	private Branch readBranch(PropertyBag propertyBag, String sectionName,
			String key) throws RepoException {
		String value = readValue(propertyBag, sectionName, key, false);
		if (value == null || value.length() == 0)
			return null;
		return Branch.parse(value);
	}

	/**
	 * StringTokenizer skips empty tokens, so "a;;b" yields two branches; each token goes through
	 * Branch.parse.
	 */
	private Collection readBranches(PropertyBag propertyBag,
			String sectionName, String key) throws RepoException {
		String value = readValue(propertyBag, sectionName, key, false);
		if (value == null || value.length() == 0)
			return null;
		Collection result = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(value,
				new String(new char[] { LIST_SEPARATOR }), false);
		while (tokenizer.hasMoreTokens()) {
			Branch branch = Branch.parse(tokenizer.nextToken());
			result.add(branch);
		}

		return result;
	}

	private ConfigEntry loadUrlConfig(RepoContext configSource,
			PropertyBag propertyBag, String sectionName) throws RepoException {
		return configSource.resolveSvnProvider(propertyBag,
				sectionName, remoteName.toString());
	}
	

	/**
	 * findConflictPair returns null when nothing overlaps, or two bindings that are then named in
	 * the error.
	 */
	private static void checkBranchIntersection(Layout branchConfig)
			throws RepoException {
		Branch[] pair = branchConfig.findConflictPair();
		if (pair != null) {
			throw new RepoException(
					"Cannot parse repository config: branch bindings "
							+ pair[0] + " and " + pair[1] + " intersect");
		}
	}

	/**
	 * Only a TreePair URL config is accepted, otherwise it throws UnsupportedOperationException;
	 * the same instance is returned and configSource is not read.
	 */
	public BranchEntry withRepository(RepoContext configSource) {
		if (!(getUrlConfig() instanceof TreePair))
			throw new UnsupportedOperationException(
					"Unable to move remote config to another repository: only detaul SVN URL providers are supported");
		return this;
	}
	
}
