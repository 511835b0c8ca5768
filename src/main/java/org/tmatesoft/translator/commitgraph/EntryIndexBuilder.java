/*
 * Groups RefEntry values into one set per tree id, then wraps the map in a RefSnapshot; an entry
 * added twice for the same tree is kept once.
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.ObjectRef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EntryIndexBuilder
{

	public EntryIndexBuilder() {
		byTree = new HashMap();
	}

	public EntryIndexBuilder addEntry(RefEntry entry, ObjectRef tree)
	{
		Set entries = (Set)byTree.get(tree);
		if(entries == null)
		{
			entries = new HashSet();
			byTree.put(tree, entries);
		}
		entries.add(entry);
		return this;
	}

	public RefSnapshot build() {
		return new RefSnapshot(byTree);
	}


	private final Map byTree;
}
