/*
 * Saves a CommitMap's progress to a replace-state file and reloads it, so a replace-commit can be
 * continued or aborted. finish writes five sections in order, mappings, set, stack, merge flag and
 * head, each followed by an empty line. The constructors read them back through parseState, which
 * moves to the next section on each empty line. The second constructor refuses to start while
 * saved state exists, and rollback deletes the replace-commit directory.
 */
package app.repo.ops;

import app.soldevel.IoUtils;
import app.soldevel.RefName;
import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;
import app.errors.ConfigException;
import app.errors.RepoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class CommitFilter extends CommitMap {

	// State file sections, separated by empty lines
	private static final byte SECTION_MAPPINGS = 0;
	private static final byte SECTION_SET = 1;
	private static final byte SECTION_STACK = 2;
	private static final byte SECTION_MERGE_STATE = 3;
	private static final byte SECTION_HEAD = 4;
	/**
	 * Reached after the head section's trailing empty line; parseState returns at the next
	 * non-empty line.
	 */
	private static final byte SECTION_END = 5;

	protected final RepoContext repository;
	/**
	 * True only when both the replace-commit directory and the state file existed at construction.
	 */
	private final boolean replaceInProgress;

	public CommitFilter(RepoContext baseRepository) throws RepoException {
		repository = baseRepository;
		try {
			replaceInProgress = loadState();
		} catch (IOException e) {
			throw RepoException.wrap(e);
		}
	}

	public CommitFilter(RepoContext baseRepository, ObjectRef order,
						ObjectRef allowedObjects, Collection ignore) throws RepoException {
		// The saved state is loaded after the super constructor; if any exists, the constructor
		// throws.
		super(order, allowedObjects, ignore);
		this.repository = baseRepository;
		try {
			replaceInProgress = loadState();
		} catch (IOException e) {
			throw RepoException.wrap(e);
		}
		if (replaceInProgress)
			throw new RepoException("Cannot perform new replace commmit operation: you should continue or abort current replace commit operation");
	}

	@Override
	public void finish() throws RepoException {
		// The inherited finish runs before the state is written.
		super.finish();
		File replaceState = repository.getWorkingCopy().getReplaceStateFile();
		// The parent directory may not exist yet when the first state is written.
		IoUtils.makeDirectory(replaceState.getParentFile());
		try {
			FileWriter writer = new FileWriter(replaceState);
			try {
				writeState(writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw RepoException.wrap(e);
		}
	}

	@Override
	public void rollback() {
		super.rollback();
		IoUtils.deleteRecursively(repository.getWorkingCopy()
				.getReplaceCommitDir());
	}

	/**
	 * Each section ends with an extra '\n', which leaves an empty line after its last entry; an
	 * empty section is a lone empty line, so the reader still moves on by one section.
	 */
	private void writeState(Writer w) throws IOException {
		writeMappings(w);
		w.write('\n');
		writeSetEntries(w);
		w.write('\n');
		writeStack(w);
		w.write('\n');
		writeMergeState(w);
		w.write('\n');
		writeHead(w);
		w.write('\n');
	}

	/**
	 * One "key value" line per mapping, split again at the first space when read.
	 */
	private void writeMappings(Writer w) throws IOException {
		for (ObjectRef hash : mappings.keySet()) {
			ObjectRef prev = mappings.get(hash);
			w.write(hash.toString());
			w.write(' ');
			w.write(prev.toString());
			w.write('\n');
		}
	}

	private void writeSetEntries(Writer w) throws IOException {
		for (ObjectRef hash : set) {
			w.write(hash.toString());
			w.write('\n');
		}
	}

	private void writeStack(Writer w) throws IOException {
		for (ObjectRef hash : stack) {
			w.write(hash.toString());
			w.write('\n');
		}
	}

	private void writeMergeState(Writer w) throws IOException {
		if (merging)
			w.write("state=merge");
		else
			w.write("state=ok");
		w.write("\n");
	}

	/**
	 * Writes "symbolic <ref name>" for a ref, "id <commit>" for a commit, or the zero id when
	 * there is no head; any other kind throws.
	 */
	private void writeHead(Writer w) throws IOException {
		if (head != null) {
			if (head.isTree()) {
				w.write("symbolic ");
				w.write(head.getTree().getName());
			} else if (head.isCommit()) {
				w.write("id ");
				w.write(head.getCommit().toString());
			} else {
				throw new UnsupportedOperationException();
			}
		} else {
			w.write(ObjectRef.zero().toString());
		}
		w.write('\n');
	}

	/**
	 * Returns false without touching the fields if either the directory or the state file is
	 * missing.
	 */
	private boolean loadState() throws ConfigException, IOException {
		RefName workingCopy = repository.getWorkingCopy();
		File replaceCommitDir = workingCopy.getReplaceCommitDir();
		if (!replaceCommitDir.exists())
			return false;

		File replaceState = workingCopy.getReplaceStateFile();
		if (!replaceState.exists())
			return false;

		FileReader reader = new FileReader(replaceState);
		try {
			BufferedReader r = new BufferedReader(reader);
			try {
				parseState(r);
			} finally {
				IoUtils.closeQuietly(r);
			}
		} finally {
			IoUtils.closeQuietly(reader);
		}

		return true;
	}

	/**
	 * Example: the lines "a b", "", "c", "", "", "state=ok" give one mapping, one set entry, an
	 * empty stack and a merge flag of false. Consecutive empty lines skip whole sections.
	 */
	private void parseState(BufferedReader in) throws ConfigException, IOException {
		byte state = SECTION_MAPPINGS;
		for (;;) {
			String line = in.readLine();
			if (line == null)
				break;
			if (line.length() == 0) {
				++state;
				continue;
			}
			switch (state) {
			case SECTION_MAPPINGS:
				parseMapping(line);
				continue;
			case SECTION_SET:
				parseSetEntry(line);
				continue;
			case SECTION_STACK:
				parseStackEntry(line);
				continue;
			case SECTION_MERGE_STATE:
				parseMergeState(line);
				continue;
			case SECTION_HEAD:
				parseHead(line);
				continue;
			default:
				return;
			}
		}
	}


	private void parseHead(String line) throws ConfigException {
		if (line.startsWith("symbolic ")) {
			String name = line.substring("symbolic ".length());
			BranchName ref = BranchName.fromFullName(name);
			head = new RevisionTarget(ref);
		} else if (line.startsWith("id ")) {
			ObjectRef id = new ObjectRef(line.substring("id ".length()));
			head = new RevisionTarget(id);
		} else if (line.equals(ObjectRef.zero().toString())) {
			head = null;
		} else {
			throw new ConfigException("Bad line " + line + " in "
					+ repository.getWorkingCopy().getReplaceStateFile());
		}
	}

	/**
	 * Splits at the first space: "abc def" maps abc to def; a line without a space is rejected.
	 */
	private void parseMapping(String line) throws ConfigException {
		int p = line.indexOf(' ');
		if (p == -1)
			throw new ConfigException("Bad line " + line + " in "
					+ repository.getWorkingCopy().getReplaceStateFile());
		String hash = line.substring(0, p);
		String prev = line.substring(p + 1);
		mappings.put(ObjectRef.parse(hash), ObjectRef.parse(prev));
	}

	private void parseSetEntry(String line) throws ConfigException {
		set.add(ObjectRef.parse(line));
	}

	private void parseStackEntry(String line) throws ConfigException {
		stack.add(ObjectRef.parse(line));
	}

	private void parseMergeState(String line) throws ConfigException {
		if (!line.startsWith("state="))
			throw new ConfigException("Bad line " + line + " in "
					+ repository.getWorkingCopy().getReplaceStateFile());
		// Any value other than "merge" leaves merging false.
		merging = line.substring("state=".length()).equals("merge");
	}
}
