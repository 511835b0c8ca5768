/*
 * Keeps every SVN remote of a repository in a map keyed by EntryKind and moves them to and from
 * two configuration sources. Remotes come from svn-remote sections of a separate PropertyBag and
 * from svn-git-remote and hidden-remote sections of the git config. svnMode records which of the
 * first two kinds is in use and decides where save writes visible remotes. After loading, every
 * pair of distinct remotes is checked for intersecting branch patterns.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.EntryKind;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RemoteConfigs {
	/**
	 * Section names: hidden remotes and svn-git remotes live in the git config, svn-remote
	 * sections in the separate bag.
	 */
	public static final String HIDDEN_REMOTE_KEY = "hidden-remote";
	public static final String SVN_REMOTE_KEY = "svn-remote";
	public static final String SVN_GIT_REMOTE_KEY = "svn-git-remote";
	public static final String SVN_REMOTE_SETTINGS_KEY = "svn-remote-settings";

	private Map remotes = new HashMap();
	private boolean svnMode = false;
	
	public RemoteConfigs() {
		
	}
	
	public Collection getRemotes() {
		return remotes.values();
	}

	public Collection getVisibleRemotes() {
		// The values are copied into a new set first, so removing hidden entries leaves the map
		// itself untouched.
		Collection remotes = new HashSet(this.remotes.values());
		for (Iterator i = remotes.iterator(); i.hasNext();) {
			BranchEntry entry = (BranchEntry) i.next();
			if (entry.isHidden())
				i.remove();
		}
		return remotes;
	}

	public Set getRemoteNames() {
		return remotes.keySet();
	}

	public boolean isSvnMode() {
		return svnMode;
	}

	public void setSvnMode(boolean svnMode) {
		this.svnMode = svnMode;
	}

	public String getRemoteSectionName() {
		return svnMode ? SVN_REMOTE_KEY : SVN_GIT_REMOTE_KEY;
	}
	
	/**
	 * Order matters: loading svn-remote sections sets svnMode, which the svn-git step needs in
	 * order to reject both kinds at once. Hidden remotes load last, so a hidden remote replaces
	 * any visible one with the same name. Only then is the cross-remote check run.
	 */
	public void load(RepoContext configSource, PropertyBag svnRemoteConfig,
			GitSvnConfig gitConfig) throws RepoException {
		remotes.clear();
		loadSvnRemotes(configSource, svnRemoteConfig);
		loadSvnGitRemotes(configSource, gitConfig);
		loadHiddenRemotes(configSource, gitConfig);
		checkRemotes(remotes);
	}

	public void save(RepoContext configSource, PropertyBag svnRemoteConfig,
			GitSvnConfig gitConfig)
			throws RepoException {
		// Hidden remotes always go to the git config's hidden-remote section; the rest go to
		// svn-git-remote, or to svn-remote in the separate bag when svnMode is set.
		for (Iterator i = remotes.values().iterator(); i.hasNext();) {
			BranchEntry remote = (BranchEntry) i.next();
			if (remote.isHidden())
				remote.saveConfig(configSource, gitConfig, HIDDEN_REMOTE_KEY);
			else if (!svnMode)
				remote.saveConfig(configSource, gitConfig, SVN_GIT_REMOTE_KEY);
			else
				remote.saveConfig(configSource, svnRemoteConfig, SVN_REMOTE_KEY);
		}
		
		// Both sources are saved even if no remote was written to one of them.
		svnRemoteConfig.save();
		gitConfig.save();
	}

	public void addRemote(BranchEntry config) {
		remotes.put(config.getRemoteName(), config);
	}
	
	public BranchEntry getRequiredRemote(EntryKind remoteName)
			throws RepoException {
		BranchEntry remote = getRemote(remoteName);
		if (remote == null)
			throw new RepoException("No such remote " + remoteName);
		return remote;
	}

	public BranchEntry getRemote(EntryKind remoteName) {
		return (BranchEntry) remotes.get(remoteName);
	}

	/**
	 * Clears the section in the given bag and drops the remote from the map; the bag change
	 * persists only when that bag is saved.
	 */
	public void removeRemote(PropertyBag configBag, String sectionName,
			EntryKind remoteName) {
		configBag.unsetSection(sectionName, remoteName.toString());
		remotes.remove(remoteName);
	}

	/**
	 * Runs over ordered pairs, so each pair of remotes is checked in both directions, and a remote
	 * is skipped against itself by name.
	 */
	private void checkRemotes(Map remotes) throws RepoException {
		for (Iterator i = remotes.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			BranchEntry remote = (BranchEntry) entry.getValue();
			Layout branchConfig = remote.getBranchConfig();
			for (Iterator j = remotes.entrySet().iterator(); j.hasNext();) {
				Map.Entry entry2 = (Map.Entry) j.next();
				BranchEntry remote2 = (BranchEntry) entry2.getValue();
				if (remote.getRemoteName().equals(remote2.getRemoteName()))
					continue;
				checkBranchPatterns(branchConfig, remote2.getBranchConfig());
			}
		}
	}

	/**
	 * Any binding of the first layout whose target matches a binding of the second one stops
	 * loading with a RepoException.
	 */
	private void checkBranchPatterns(Layout branchConfig1,
			Layout branchConfig2) throws RepoException {
		Collection patterns1 = branchConfig1.getAllRefs();
		Collection patterns2 = branchConfig2.getAllRefs();
		for (Iterator i = patterns1.iterator(); i.hasNext();) {
			Branch result1 = (Branch) i.next();
			for (Iterator j = patterns2.iterator(); j.hasNext();) {
				Branch result2 = (Branch) j.next();
				if (result1.targetMatches(result2))
					throw new RepoException(
							"Cannot parse repository config: branch bindings "
									+ result1 + " and " + result2
									+ " have intersecting patterns for remote branches");
			}
		}
	}

	private Map loadSvnRemotes(RepoContext configSource,
			PropertyBag svnRemoteConfig) throws RepoException {
		svnRemoteConfig.load();
		if (svnRemoteConfig.getSubsections(SVN_REMOTE_KEY).size() > 0)
			svnMode = true;
		return loadRemotes(configSource, svnRemoteConfig, SVN_REMOTE_KEY,
				false);
	}

	private Map loadSvnGitRemotes(RepoContext configSource,
			GitSvnConfig svnGitConfig) throws RepoException {
		if (svnMode && svnGitConfig.getSubsections(SVN_GIT_REMOTE_KEY).size() > 0)
			throw new RepoException("Repository can't be in git-svn -compatible and -incompatible modes simultaneously, check the configuration");
		return loadRemotes(configSource, svnGitConfig, SVN_GIT_REMOTE_KEY,
				false);
	}

	private Map loadHiddenRemotes(RepoContext configSource,
			GitSvnConfig svnGitConfig) throws RepoException {
		return loadRemotes(configSource, svnGitConfig, HIDDEN_REMOTE_KEY,
				true);
	}

	/**
	 * Builds one BranchEntry per subsection name and puts it in the shared map, replacing any
	 * entry with the same name.
	 */
	private Map loadRemotes(RepoContext configSource,
			PropertyBag svnRemoteConfig, String sectionName, boolean readOnly)
			throws RepoException {
		Set subsections = svnRemoteConfig.getSubsections(sectionName);
		for (Iterator i = subsections.iterator(); i.hasNext();) {
			String remoteName = (String) i.next();
			EntryKind svnRemote = new EntryKind(remoteName);
			BranchEntry remote = new BranchEntry(configSource, svnRemote,
					svnRemoteConfig, sectionName, readOnly);
			remotes.put(svnRemote, remote);
		}
		return remotes;
	}
	
}
