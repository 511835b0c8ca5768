/*
 * Holds SVN merge info as a map from path to SVNMergeRangeList, kept in a TreeMap so paths stay
 * sorted. Instances come from parsing svn:mergeinfo text or from merging and subtracting other
 * instances with SVNMergeInfoUtil, and each operation returns a new object. As an EditorHandler it
 * writes its text form as the directory's svn:mergeinfo property.
 */
package app.soldevel;

import app.bridge.fetch.DeltaEditor;
import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.core.EditorHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfo implements EditorHandler {
	private final Map mergeInfoMap;
	
	/**
	 * Null text and text that SVNKit cannot parse both give null instead of an exception.
	 */
	public static MergeInfo parse(String mergeInfo1) {
		if (mergeInfo1 == null)
			return null;
		try {
			HashMap map = new HashMap();
			SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(mergeInfo1), map);
			return new MergeInfo(map);
		} catch (SVNException exp) {
			return null;
		}
	}

	public static MergeInfo merge(MergeInfo mergeInfo1, MergeInfo mergeInfo2)
			throws ConfigException {
		if (mergeInfo1 == null)
			return mergeInfo2;
		return mergeInfo1.mergeWith(mergeInfo2);
	}

	public MergeInfo(Map mergeMap) {
		// Copying into a TreeMap sorts the paths, which makes toMergeInfoString, and so equals,
		// independent of the input map's order.
		this.mergeInfoMap = new TreeMap(mergeMap);
	}

	public String toString() {
		return toMergeInfoString();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		MergeInfo mergeInfo = (MergeInfo) obj;
		if (!toMergeInfoString().equals(mergeInfo.toMergeInfoString()))
			return false;
		return true;
	}

	public int hashCode() {
		return mergeInfoMap.hashCode();
	}

	/**
	 * Writes this merge info as svn:mergeinfo of the directory the commit targets.
	 */
	public void handle(DeltaEditor editor) throws RepoException, IOException, SVNException {
		editor.changeDirProperty("svn:mergeinfo", SVNPropertyValue.create(toMergeInfoString()));
	}

	public Map getRanges() {
		return Collections.unmodifiableMap(mergeInfoMap);
	}

	/**
	 * Writes one "path:ranges" line per path in sorted order and trims the final newline; a map
	 * with /trunk holding 3-5 gives "/trunk:3-5".
	 */
	public String toMergeInfoString() {
		StringBuilder result = new StringBuilder();
		for (Iterator i = mergeInfoMap.keySet().iterator(); i.hasNext();) {
			String path = (String) i.next();
			SVNMergeRangeList svnMergeRangeList = (SVNMergeRangeList) mergeInfoMap
					.get(path);
			result.append(path).append(":").append(svnMergeRangeList.toString());
			result.append('\n');
		}
		return result.toString().trim();
	}

	public MergeInfo mergeWith(MergeInfo mergeInfo) throws ConfigException {
		if (mergeInfo == null)
			return this;
		try {
			// A copy of this map is passed to SVNKit, so the merge result does not change this
			// instance.
			Map newMap = SVNMergeInfoUtil.mergeMergeInfos(
					new TreeMap(mergeInfoMap), mergeInfo.mergeInfoMap);
			return new MergeInfo(newMap);
		} catch (SVNException e) {
			throw new ConfigException(e);
		}
	}

	public MergeInfo removeMergeInfo(MergeInfo revertMergeInfo) {
		if (revertMergeInfo == null)
			return this;

		// Subtracts the given ranges from this map's; when nothing is left, null is returned
		// instead of an empty MergeInfo.
		Map newMap = SVNMergeInfoUtil.removeMergeInfo(
				revertMergeInfo.mergeInfoMap, mergeInfoMap);
		if (newMap.size() == 0)
			return null;
		return new MergeInfo(newMap);
	}
}
