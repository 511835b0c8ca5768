/*
 * Indexed access to entries and their streams, with a count, base and name.
 */
package app.repo.ops;

import app.errors.RepoException;

import java.io.InputStream;

public interface CommitPair {
	int getCount();

	int getBase();

	SubmoduleRecord getEntry(int i);

	InputStream openStream(int i) throws RepoException;

	String getName();
}
