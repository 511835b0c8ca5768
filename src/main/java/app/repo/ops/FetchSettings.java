/*
 * Mutable set of fetch options that is read from and written to one section/subsection of a JGit
 * Config. The constructor applies setDefaults. load then overwrites every field, except that
 * substituteMergeParents is replaced only when its key is present. save writes the fields back,
 * leaving out revision fields that hold -1 and a null merge-parent list, so that load's fallbacks
 * restore them. copy produces an instance whose merge-parent list is a separate ArrayList.
 */
package app.repo.ops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.lib.Config;

import app.errors.ConfigException;

/**
 * Fetch settings stored in a git config section.
 */
public class FetchSettings {
	private BranchName localBranchToCheckout;
	private Branch branchBindingToCheckout;
	private boolean glueFeature;
	private boolean sendCopyFroms;
	/**
	 * -1 means no target revision; save omits the key in that case.
	 */
	private long targetRevision;
	/**
	 * 0 in a new instance, but load falls back to -1 when the key is absent.
	 */
	private long targetMinimalRevision;
	private boolean useLastModifiedRevision;
	private boolean gitSvnCompatibleParentSearching;
	private boolean skipUuidCheck;
	private boolean createEmptyDirectories;
	/**
	 * List of ObjectRef; null means none is configured. It is stored as hashes, each followed by
	 * ';'.
	 */
	private Collection substituteMergeParents;
	/**
	 * -1 means unset, as for targetRevision.
	 */
	private long substituteRevision;
	private boolean optimizeMinimalRevisionFetch;
	
	/**
	 * Starts from setDefaults, so a new instance has localBranchToCheckout HEAD and most boolean
	 * options on.
	 */
	public FetchSettings() {
		setDefaults();
	}
	
	public void setLocalBranchToCheckout(BranchName localBranchToCheckout) {
		this.localBranchToCheckout = localBranchToCheckout;
	}
	
	public void setBranchBindingToCheckout(Branch branchBindingToCheckout) {
		this.branchBindingToCheckout = branchBindingToCheckout;
	}

	public void setGlueFeature(boolean glueFeature) {
		this.glueFeature = glueFeature;
	}
	
	public void setSendCopyFroms(boolean sendCopyFroms) {
		this.sendCopyFroms = sendCopyFroms;
	}

	public void setTargetRevision(long targetRevision) {
		this.targetRevision = targetRevision;
	}
	
	public void setTargetMinimalRevision(long targetMinimalRevision) {
		this.targetMinimalRevision = targetMinimalRevision;
	}
	
	public void setUseLastModifiedRevision(boolean useLastModifiedRevision) {
		this.useLastModifiedRevision = useLastModifiedRevision;
	}
	
	public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching) {
		this.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
	}
	
	public void setSkipUuidCheck(boolean value) {
		this.skipUuidCheck = value;
	}

	public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
		this.createEmptyDirectories = createEmptyDirectories;
	}
	
	public void setSubstituteMergeParents(Collection substituteMergeParents) {
		this.substituteMergeParents = substituteMergeParents;
	}
	
	public void setSubstituteRevision(long substituteRevision) {
		this.substituteRevision = substituteRevision;
	}
	
	public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch) {
		this.optimizeMinimalRevisionFetch = optimizeMinimalRevisionFetch;
	}
	
	public BranchName getLocalBranchToCheckout() {
		return localBranchToCheckout;
	}
	
	public Branch getBranchBindingToCheckout() {
		return branchBindingToCheckout;
	}
	
	public boolean isGlueFeature() {
		return glueFeature;
	}
	
	public boolean isSendCopyFroms() {
		return sendCopyFroms;
	}

	public long getTargetRevision() {
		return targetRevision;
	}
	
	public long getTargetMinimalRevision() {
		return targetMinimalRevision;
	}
	
	public boolean isUseLastModifiedRevision() {
		return useLastModifiedRevision;
	}
	
	public boolean isGitSvnCompatibleParentSearching() {
		return gitSvnCompatibleParentSearching;
	}
	
	public boolean isSkipUuidCheck() {
		return skipUuidCheck;
	}
	
	public boolean isCreateEmptyDirectories() {
		return createEmptyDirectories;
	}

	public Collection getSubstituteMergeParents() {
		return substituteMergeParents;
	}
	
	public long getSubstituteRevision() {
		return substituteRevision;
	}
	
	public boolean isOptimizeMinimalRevisionFetch() {
		return optimizeMinimalRevisionFetch;
	}
	
	/**
	 * Keys missing from the config take the fallback given in each call here, not the value set by
	 * setDefaults.
	 */
	public void load(Config config, String section, String subsection) throws ConfigException {
		localBranchToCheckout = BranchName.fromString(
				config.getString(section, subsection, "localBranchToCheckout")
		);
		branchBindingToCheckout = Branch.parse(
				config.getString(section, subsection, "branchBindingToCheckout")
		);
		glueFeature = config.getBoolean(section, subsection, "glueFeature", false);
		sendCopyFroms = config.getBoolean(section, subsection, "sendCopyFroms", false);
		targetRevision = config.getLong(section, subsection, "targetRevision", -1L);
		targetMinimalRevision = config.getLong(section, subsection, "targetMinimalRevision", -1L);
		useLastModifiedRevision = config.getBoolean(section, subsection, "useLastModifiedRevision", true);
		gitSvnCompatibleParentSearching = config.getBoolean(section, subsection, "gitSvnCompatibleParentSearching", false);
		skipUuidCheck = config.getBoolean(section, subsection, "skipUuidCheck", false);
		createEmptyDirectories = config.getBoolean(section, subsection, "createEmptyDirectories", false);
		String mergeParentsList = config.getString(section, subsection, "substituteMergeParents");
		// When the key is absent, the current list is kept; every other field is always
		// overwritten by load.
		if (mergeParentsList != null) {
			// One trailing ';' is stripped before splitting. Example: "a;b;" becomes "a;b" and
			// then the two hashes a and b, which matches the format save writes.
			String hashList = mergeParentsList.endsWith(";") ? mergeParentsList.substring(0, mergeParentsList.length() - 1) : mergeParentsList;
			// An empty value yields an empty list instead of splitting "" into one empty element.
			String[] hashes = hashList.length() == 0 ? new String[0] : hashList.split(";");
			substituteMergeParents = new ArrayList();
			for (int i = 0; i < hashes.length; i++) {
				substituteMergeParents.add(ObjectRef.parse(hashes[i]));
			}
		}
		substituteRevision = config.getLong(section, subsection, "substituteRevision", -1L);
		optimizeMinimalRevisionFetch = config.getBoolean(section, subsection, "optimizeMinimalRevisionFetch", false);
	}
	
	public void save(Config config, String section, String subsection) {
		config.setString(section, subsection, "localBranchToCheckout",
				localBranchToCheckout == null ? null : localBranchToCheckout.getName());
		config.setString(section, subsection, "branchBindingToCheckout",
				branchBindingToCheckout == null ? null : branchBindingToCheckout.toString());
		config.setBoolean(section, subsection, "glueFeature", glueFeature);
		config.setBoolean(section, subsection, "sendCopyFroms", sendCopyFroms);
		// Only real revisions are written; -1 leaves the key out, and load's -1 fallback restores
		// it.
		if (targetRevision != -1L) {			
			config.setLong(section, subsection, "targetRevision", targetRevision);
		}
		// 0, the constructor default, is not -1 and so is written; a saved and reloaded default
		// therefore stays 0 instead of becoming -1.
		if (targetMinimalRevision != -1L) {			
			config.setLong(section, subsection, "targetMinimalRevision", targetMinimalRevision);
		}
		config.setBoolean(section, subsection, "useLastModifiedRevision", useLastModifiedRevision);
		config.setBoolean(section, subsection, "gitSvnCompatibleParentSearching", gitSvnCompatibleParentSearching);
		config.setBoolean(section, subsection, "skipUuidCheck", skipUuidCheck);
		config.setBoolean(section, subsection, "createEmptyDirectories", createEmptyDirectories);
		if (substituteMergeParents != null) {
			StringBuilder sb = new StringBuilder();
			// Two parents produce "h1;h2;" and an empty list produces "", and load parses both
			// back to the same list.
			for (Iterator i = substituteMergeParents.iterator(); i.hasNext(); ) {
				ObjectRef parent = (ObjectRef) i.next();
				sb.append(parent);
				sb.append(';');
			}
			config.setString(section, subsection, "substituteMergeParents", sb.toString());
		}
		if (substituteRevision != -1L) {			
			config.setLong(section, subsection, "substituteRevision", substituteRevision);
		}
		config.setBoolean(section, subsection, "optimizeMinimalRevisionFetch", optimizeMinimalRevisionFetch);
	}
	
	/**
	 * Copies field by field. The merge-parent list is duplicated so that later adds or removes on
	 * either list stay separate, while the BranchName, Branch and ObjectRef values are shared.
	 */
	public FetchSettings copy() {
		FetchSettings settings = new FetchSettings();
		settings.localBranchToCheckout = localBranchToCheckout;
		settings.branchBindingToCheckout = branchBindingToCheckout;
		settings.glueFeature = glueFeature;
		settings.sendCopyFroms = sendCopyFroms;
		settings.targetRevision = targetRevision;
		settings.targetMinimalRevision = targetMinimalRevision;
		settings.useLastModifiedRevision = useLastModifiedRevision;
		settings.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
		settings.skipUuidCheck = skipUuidCheck;
		settings.createEmptyDirectories = createEmptyDirectories;
		if (substituteMergeParents == null) {
			settings.substituteMergeParents = null;
		} else {
			settings.substituteMergeParents = new ArrayList();
			settings.substituteMergeParents.addAll(substituteMergeParents);
		}
		settings.substituteRevision = substituteRevision;
		settings.optimizeMinimalRevisionFetch = optimizeMinimalRevisionFetch;
		return settings;
	}
	
	/**
	 * Values for a new instance. They differ from load's fallbacks for glueFeature, sendCopyFroms,
	 * targetMinimalRevision, gitSvnCompatibleParentSearching and createEmptyDirectories.
	 * substituteMergeParents is not touched here and stays null.
	 */
	private void setDefaults() {
		localBranchToCheckout = BranchName.HEAD;
		branchBindingToCheckout = null;
		targetRevision = -1L;
		targetMinimalRevision = 0L;
		gitSvnCompatibleParentSearching = true;
		glueFeature = true;
		sendCopyFroms = true;
		substituteRevision = -1L;
		skipUuidCheck = false;
		createEmptyDirectories = true;
		useLastModifiedRevision = true;
		optimizeMinimalRevisionFetch = false;
	}
}
