/*
 * Ref operation whose revert points selected refs at rewritten commits. The included set, copied
 * at construction, chooses the refs; apply widens it with every name reached along alias chains
 * that start at or lead into the set. revert resolves each selected ref, maps its commit through
 * the request and, when a mapping exists, updates the ref. When the ref pointed to an annotated
 * tag, a new tag object is written first.
 */
package app.repo.ops;

import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;

import app.errors.RepoException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Moves refs pointing to commits or tags onto the rewritten commits.
 */
public class TagCommitRewriter implements RefOp {
	/**
	 * Branch names left out when revert falls back to all branch refs.
	 */
	private static final Collection TAG_EXCLUSIONS = Arrays.asList(new BranchName[] { BranchName.STASH });
	
	private final RepoContext repository;
	private final FetchOptions handler;
	private final Map cache;
	private Collection included;

	public TagCommitRewriter(RepoContext repository, FetchOptions handler, Collection included) {
		this.repository = repository;
		this.handler = handler;
		// Copied into a HashSet so that apply can grow it without changing the caller's
		// collection. Null makes apply do nothing and makes revert use every branch ref.
		this.included = included == null ? null : new HashSet(included);
		this.cache = new HashMap();
	}
	
	@Override
	public void apply(Request request) throws RepoException {
		if (included == null) {
			return;
		}

		Collection toAdd = new HashSet();
		for (Iterator i = repository.listBranchRefs().iterator(); i.hasNext(); ) {
			BranchName branch = (BranchName) i.next();
			RevisionTarget target = repository.resolveBranchAlias(branch);
			boolean canonical = included.contains(branch);
			Collection trunks = new HashSet();
			// Follows aliases until the target is no longer a name, collecting each name on the
			// way; the starting branch itself is not collected. Example: included {A} with A
			// aliasing B, B aliasing C and C naming a commit gives trunks {B, C}, which are added
			// because A is included.
			do {
				if (target.isTree()) {
					BranchName trunk = target.getTree();
					trunks.add(trunk);
					if (!canonical && included.contains(trunk)) {
						canonical = true;
					}
					target = repository.resolveBranchAlias(trunk);
				} else {
					break;
				}
			} while (target.isTree());
			if (canonical) {
				toAdd.addAll(trunks);
			}
		}
		// Additions are merged only after the loop, so the membership tests above see the set as
		// it was before this call.
		included.addAll(toAdd);
	}
	
	@Override
	public void revert(Request request) throws RepoException {
		Collection tags = collectBranches(repository);
		for (Iterator i = tags.iterator(); i.hasNext(); ) {
			BranchName tagName = (BranchName) i.next();
			rewriteTag(request, tagName);
		}
	}
	
	@Override
	public void cancel(Request request) {
	}
	
	private void rewriteTag(Request request, BranchName tagName) throws RepoException {
		RevisionTarget tagTarget = (RevisionTarget) cache.get(tagName);
		if (tagTarget == null) {
			tagTarget = repository.resolveBranchAlias(tagName);
		}
		// Only refs that resolve directly to an object are rewritten; aliases to other names are
		// skipped.
		if (!tagTarget.isCommit()) {
			return;
		}
		RevObject tagObject = loadObject(tagTarget.getCommit());
		// For an annotated tag this is the tagged object, so the request maps the commit and not
		// the tag.
		ObjectRef tagCommit = toObjectRef(tagObject);
		ObjectRef newTagCommit = request.mapCommit(tagCommit);
		
		ObjectRef actualTagCommit = rewrite(tagObject, newTagCommit);
		// When the commit has no mapping, the ref is left as it was.
		if (actualTagCommit != null) {			
			RefUpdateOp.applyTreeWithCallback(repository, tagName, new RevisionTarget(actualTagCommit), handler);
		}
	}

	private ObjectRef rewrite(RevObject revObject, ObjectRef tagCommit) throws RepoException {
		if (tagCommit == null) {
			return null;
		}
		if (revObject instanceof RevCommit) {
			return tagCommit;
		} else if (revObject instanceof RevTag) {
			// The new tag is built from the old one, with only its object set here to the mapped
			// commit.
			TagBuilder builder = BranchResolver.toTagBuilder((RevTag) revObject);
			builder.setObjectId(tagCommit.getObjectId(), Constants.OBJ_COMMIT);
			return repository.writeTag(builder);
		} else {
			Check.fail("Expected that " + ObjectRef.fromNonZero(revObject) + " is a commit or tag");
			return null;
		}
	}

	private ObjectRef toObjectRef(RevObject revTag) throws RepoException {
		if (revTag instanceof RevCommit) {
			return ObjectRef.wrap(revTag);
		} else if (revTag instanceof RevTag) {
			return ObjectRef.wrap(((RevTag) revTag).getObject());
		} else {
			throw new RepoException(revTag.getId().getName() + " is not a commit or a tag");
		}
	}

	private RevObject loadObject(ObjectRef commit) throws RepoException {
		Repository repo = repository.getRepository();
		RevWalk revWalk = new RevWalk(repo);
		try {
			RevObject result = revWalk.parseAny(commit.getObjectId());
			// The body is parsed so that the tag's fields are available when a TagBuilder is built
			// from it.
			revWalk.parseBody(result);
			return result;
		} catch (IOException e) {
			throw RepoException.wrap(e);
		} finally {
			// The walk is disposed in every case, including when parsing throws.
			revWalk.dispose();
		}
	}
	
	private Collection collectBranches(RepoContext repo) throws RepoException {
		Collection branches = new HashSet(repo.listBranchRefs());
		branches.removeAll(TAG_EXCLUSIONS);
		// An included set takes precedence; otherwise every branch ref except the exclusions is
		// rewritten.
		return included != null ? included : branches;
	}
}
