/*
 * Orders SubmoduleRecords by URL, with nulls first and a '/' appended to non-file URLs.
 */
package app.repo.ops;

import java.util.Comparator;

class PathComparator implements Comparator {
	public int compareEntries(SubmoduleRecord ei0, SubmoduleRecord ei1) {
		if (ei0 == ei1)
			return 0;

		if (ei0 == null)
			return -1;
		if (ei1 == null)
			return 1;

		// directories compare with a trailing slash
		NodeKind type0 = ei0.getState();
		NodeKind type1 = ei1.getState();
		// Example: the file "a.txt" sorts before the directory "a", compared as "a/", since '.'
		// (46) is less than '/' (47).
		String url0 = type0.isFile() ? ei0.getUrl() : ei0.getUrl() + '/';
		String url1 = type1.isFile() ? ei1.getUrl() : ei1.getUrl() + '/';
		return url0.compareTo(url1);
	}

	public int compare(Object o0, Object o1) {
		SubmoduleRecord ei0 = (SubmoduleRecord) o0;
		SubmoduleRecord ei1 = (SubmoduleRecord) o1;
		return compareEntries(ei0, ei1);
	}
}
