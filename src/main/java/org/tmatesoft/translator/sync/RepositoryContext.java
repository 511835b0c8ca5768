/*
 * Describes how paths under a repository root map to Git refs through bindings: one fetch binding
 * (trunk by default), lists of branch and tag bindings, and one shelves binding. The constructor
 * derives two Layouts from these: fetchMapping from the bindings as given, and refMapping, in
 * which each binding keeps its path but gets a ref under refs/svn/root/ plus the root path.
 * Lookups go through these Layouts; toBranchRef and toFetchRef translate a name by passing one
 * binding's path to the other Layout. typeOf classifies a binding as branch, shelf or tag by
 * matching it against the configured bindings in that order.
 */
package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.soldevel.Check;
import app.soldevel.Layout;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefType;

public class RepositoryContext {

  public static final String SVN_ROOT_REF = "refs/svn/root/";

  public static final Branch  TRUNK_BINDING          = new Branch("trunk", "refs/heads/master");
  public static final Branch  BRANCHES_BINDING       = new Branch("branches/*", "refs/heads/*");

  public static final Branch  SHELVES_BINDING        = new Branch("shelves/*", "refs/shelves/*");

  public static final Branch  TAGS_BINDING           = new Branch("tags/*", "refs/tags/*");

  /**
   * Static fields initialize in source order, so the bindings above must stay declared before this
   * default or forPath would read nulls.
   */
  public static final RepositoryContext     DEFAULT_LAYOUT = RepositoryContext.forPath("/");

  public static RepositoryContext forPath(String path) {
    // Each single binding is wrapped in an immutable singleton list, so the lists of such contexts
    // cannot be changed afterwards.
    return new RepositoryContext(path, TRUNK_BINDING, Collections.singletonList(BRANCHES_BINDING), SHELVES_BINDING, Collections.singletonList(TAGS_BINDING));
  }

  private final String    path;

  private final Branch         fetchBinding;

  private final List  branchesBindings;

  private final Branch         shelvesBinding;

  private final List  tagsBindings;

  private final Layout  fetchMapping;

  private final Layout  refMapping;


  public RepositoryContext(String path, Branch fetch, List branches, Branch shelves, List tags) {

    // A null path becomes "", which makeBinding and childPath treat like the root.
    this.path = (path == null) ? "" : path;
    this.fetchBinding = fetch;
    this.branchesBindings = branches;
    this.shelvesBinding = shelves;
    this.tagsBindings = tags;

    // Both Layouts are built once from the fields, so the fields must be assigned first; the
    // branch and tag lists must be non-null, and refMapping needs at least one entry in each.
    fetchMapping = buildFetchMapping();
    refMapping = buildRefMapping();
  }

  public Layout buildFetchMapping() {
    List layout = new ArrayList();

    layout.addAll(branchesBindings);
    layout.addAll(tagsBindings);
    layout.add(shelvesBinding);

    Branch trunk = (layout.size() > 0) ? ((Branch) layout.get(0)) : null;
    Branch branch = (layout.size() > 1) ? ((Branch) layout.get(1)) : null;
    // others is null with fewer than three entries; otherwise it is a view backed by the joined
    // list.
    List  others = (layout.size() > 2) ? layout.subList(2, layout.size()) : null;

    Layout result = new Layout(fetchBinding, trunk, branch, others);

    return result;
  }

  public Layout buildRefMapping() {
    // Every binding is rebound through resolveBinding; the first branch and first tag take fixed
    // slots, while the remaining branches, the shelves binding and the remaining tags go to others
    // in that order.
    Branch trunk = resolveFetch();
    List branches = resolveBranches();
    List tags = resolveTags();

    // get(0) throws IndexOutOfBoundsException when either list is empty.
    Branch branch = (Branch) branches.get(0);
    Branch tag = (Branch) tags.get(0);

    List  others = new ArrayList();

    others.addAll(branches.subList(1, branches.size()));
    others.add(resolveShelves());
    others.addAll(tags.subList(1, tags.size()));

    Layout result = new Layout(trunk, branch, tag, others);

    return result;
  }

  public Layout getMapping() {
    return refMapping;
  }

  public List getBranches() {
    return branchesBindings;
  }

  public BranchName getFetchRevision() {
    // A wildcard fetch binding names no single ref, so no revision can be given for it.
    if (this.fetchBinding.hasWildcard()) {
      return null;
    }

    return this.fetchBinding.toRef();
  }

  public Branch resolveFetch() {
    Branch result = resolveBinding(this.fetchBinding);

    return result;
  }

  private List resolveBranches() {
    return resolveAll(this.branchesBindings);
  }

  private List resolveTags() {
    return resolveAll(this.tagsBindings);
  }


  private Branch resolveShelves() {
    return resolveBinding(this.shelvesBinding);
  }

  private Branch resolveBinding(Branch binding) {

    // Keeps the binding's path but replaces its ref with one under refs/svn/root/; the original
    // ref is dropped.
    Branch result = makeBinding(binding.getPath(), SVN_ROOT_REF);

    return result;
  }

  private List resolveAll(List bindings) {
    List result = new ArrayList(bindings.size());

    for (Iterator it=bindings.iterator(); it.hasNext(); ) {
      Branch binding = (Branch) it.next();
      Branch resolved = resolveBinding(binding);

      result.add(resolved);
    }

    return result;
  }

  Branch makeBinding(String localPath, String refBase) {
    String base = refBase;

    if (!base.endsWith("/")) {
      base += "/";
    }

    String path = this.path;

    if (path.startsWith("/")) {
      base += path.substring("/".length());
    } else {
      base += path;
    }

    if (!base.endsWith("/")) {
      base += "/";
    }

    Branch result = new Branch(localPath, base + localPath);

    return result;
  }

  /**
   * Looks up the fetch binding for the given name.
   */
  public Branch findByRefName(String refspec) {
    Branch result = fetchMapping.findSpecForRef(refspec);

    return result;
  }

  /**
   * Looks up the fetch binding for the given branch.
   */
  public Branch findFetchBinding(BranchName rev) {
    Branch result = fetchMapping.findSpecForPath(rev);

    return result;
  }

  /**
   * Checks whether a fetch binding exists for the given branch.
   */
  public boolean hasFetchBinding(BranchName rev) {
    boolean result = (findFetchBinding(rev) != null);

    return result;
  }

  public boolean isBranchRef(BranchName branch) {
    // Any binding of the resolved mapping counts, tag and shelf bindings included.
    boolean result = (getMapping().findSpecForPath(branch) != null);

    return result;
  }

  public BranchName toBranchRef(BranchName rev) {
    // Two steps: the fetch binding covering rev supplies its path, and the resolved binding found
    // for that path supplies the returned ref; either step failing returns null.
    Branch fetchBinding = findFetchBinding(rev);

    if (fetchBinding == null) {
      return null;
    }

    String refspec = fetchBinding.getPath();
    Branch binding = getMapping().findSpecForRef(refspec);

    if (binding == null) {
      return null;
    }

    return binding.toRef();
  }

  public BranchName toFetchRef(BranchName branch) {
    // The reverse of toBranchRef: resolved binding first, then the fetch binding looked up by its
    // path.
    Branch binding = getMapping().findSpecForPath(branch);

    if (binding == null) {
      return null;
    }

    String refspec = binding.getPath();
    Branch result = findByRefName(refspec);

    if (result == null) {
      return null;
    }

    return result.toRef();
  }

  public String childPath(String relativePath) {
    // Both "" and "/" mean the root, so the relative path is returned unchanged.
    if ("".equals(this.path)) {
      return relativePath;
    } else if ("/".equals(this.path)) {
      return relativePath;
    }

    // Drops the root's leading slash and adds a '/' only if missing; e.g. root "/project" or
    // "project/" with "trunk" gives "project/trunk".
    String result = this.path;

    if (result.startsWith("/")) {
      result = result.substring("/".length());
    }

    if (result.endsWith("/")) {
      result += relativePath;
    } else {
      result += "/" + relativePath;
    }

    return result;
  }

  public RefEntry getRefByName(String refspec) {
    Branch binding = findByRefName(refspec);

    if (binding == null) {
      return null;
    }

    RefType type = typeOf(binding);

    // A binding matching no configured group gives a null type, which is checked before the entry
    // is built.
    Check.requireNonNull(type);

    RefEntry result = RefEntry.of(binding.toRef(), type);

    return result;
  }

  public RefEntry getRefByRevision(BranchName rev) {

    Branch binding = findFetchBinding(rev);

    if (binding == null) {
      return null;
    }

    RefType type = typeOf(binding);

    Check.requireNonNull(type);

    RefEntry result = RefEntry.of(binding.toRef(), type);

    return result;
  }

  private RefType typeOf(Branch binding) {
    // The order sets priority: a binding matching both a branch binding and a tag binding is
    // reported as BRANCH, and the fetch binding also counts as BRANCH.
    if (matches(binding, this.fetchBinding)) {
      return RefType.BRANCH;
    }

    if (containsRef(binding, this.branchesBindings)) {
      return RefType.BRANCH;
    }

    if (matches(binding, this.shelvesBinding)) {
      return RefType.SHELF;
    }

    if (containsRef(binding, this.tagsBindings)) {
      return RefType.TAG;
    }

    return null;
  }

  private boolean containsRef(Branch ref, List refs) {
    for (Iterator it=refs.iterator(); it.hasNext(); ) {
      Branch each = (Branch) it.next();

      if (matches(ref, each)) {
        return true;
      }
    }

    return false;
  }

  private boolean matches(Branch g1, Branch g2) {
    // g2 acts as the pattern: g1 matches only when both its path and its ref fit g2.
    boolean result = g2.matchesPath(g1.getPath()) && g2.matchesRef(g1.toRef());

    return result;
  }

  List listAll() {
    // Uses the same order as typeOf (fetch, branches, shelves, tags) and returns a new list on
    // each call.
    List result = new ArrayList();

    result.add(this.fetchBinding);

    result.addAll(this.branchesBindings);

    result.add(this.shelvesBinding);

    result.addAll(this.tagsBindings);

    return result;
  }

  private List listByType(RefType type) {
    // A null type selects every binding; BRANCH joins the fetch binding with the branch bindings,
    // TAG and SHELF give read-only lists, and any other type gives an empty list.
    if (type == null) {
      return listAll();
    }

    if (type == RefType.BRANCH) {
      List result = new ArrayList();

      result.add(this.fetchBinding);

      result.addAll(this.branchesBindings);

      return result;
    }

    if (type == RefType.TAG) {
      List result = Collections.unmodifiableList(this.tagsBindings);

      return result;
    }

    if (type == RefType.SHELF) {
      List result = Collections.singletonList(this.shelvesBinding);

      return result;
    }

    List result = Collections.emptyList();

    return result;
  }

  public RefEntry findRefSpec(String refName, RefType type) {
    // Returns the first binding, in listByType order, whose ref for refName is also covered by the
    // fetch mapping; the entry carries the requested type, which is null when all bindings were
    // searched.
    List bindings = listByType(type);

    for (Iterator it=bindings.iterator(); it.hasNext(); ) {
      Branch binding = (Branch) it.next();

      if (binding.hasWildcard()) {
        // A wildcard binding substitutes refName into its pattern to form the candidate ref.
        BranchName rev = binding.fillWildcards(refName).toRef();

        if (isMapped(rev)) {
          RefEntry result = RefEntry.of(rev, type);

          return result;
        }
      } else {
        BranchName rev = binding.toRef();
        // A leading '/' makes the suffix match whole name segments, so "master" matches
        // refs/heads/master but "aster" does not.
        String refSuffix = (refName.startsWith("/")) ? refName : ("/" + refName);

        if (rev.getName().endsWith(refSuffix)) {
          if (isMapped(rev)) {
            RefEntry result = RefEntry.of(rev, type);

            return result;
          }
        }
      }
    }

    return null;
  }

  private boolean isMapped(BranchName rev) {
    // Checks against the bindings as configured, not against the refs/svn/root refs.
    Branch binding = fetchMapping.findSpecForPath(rev);

    boolean result = (binding != null);

    return result;
  }


  private String describeList(List bindings) {
    // Matches the List.toString format: "null" for null, "[]" for an empty list, "[a, b]"
    // otherwise.
    if (bindings == null) {
      return String.valueOf(bindings);
    }

    StringBuilder result = new StringBuilder();
    Iterator it = bindings.iterator();

    if (!it.hasNext()) {
      return "[]";
    }

    result.append('[');

    for (;;) {
      Branch e = (Branch) it.next();

      result.append(e);

      if (!it.hasNext()) {
        result.append(']');

        return result.toString();
      }

      result.append(", ");
    }
  }

  @Override
  public boolean equals(Object obj) {
    // The root path is not compared, so contexts at different roots with equal bindings are equal;
    // hashCode also leaves it out, which keeps the two consistent.
    if (obj == this) {
      return true;
    }

    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }

    RepositoryContext that = (RepositoryContext) obj;

    if (!this.branchesBindings.equals(that.branchesBindings)) {
      return false;
    }

    if (!this.fetchBinding.equals(that.fetchBinding)) {
      return false;
    }

    if (!this.shelvesBinding.equals(that.shelvesBinding)) {
      return false;
    }

    if (!this.tagsBindings.equals(that.tagsBindings)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hash = 31 * fetchBinding.hashCode() + branchesBindings.hashCode();

    hash = 31 * hash + shelvesBinding.hashCode();

    hash = 31 * hash + tagsBindings.hashCode();

    return hash;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();

    result.append("RepositoryLayout");

    {
      result.append('[');

      result.append("fetchBinding=").append(this.fetchBinding);
      result.append(", branchesBinding=").append(describeList(this.branchesBindings));
      result.append(", shelvesBinding=").append(this.shelvesBinding);
      result.append(", tagsBinding=").append(describeList(this.tagsBindings));

      result.append(']');
    }

    return result.toString();
  }
}
