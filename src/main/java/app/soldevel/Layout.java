/*
 * Describes how SVN paths map to Git ref names through up to three wildcard specs for trunk,
 * branches and tags, plus optional extras, all kept in allRefs in that order. The constructor also
 * records the parent pairs of each spec in knownRefs. The find methods reject any match that lands
 * on such a reserved pair, or that an earlier spec in allRefs would also claim, so list order
 * decides priority. refsMatch compares two layouts by the refs they produce under their URL
 * prefixes.
 */
package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.SvnUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.commons.lang.ObjectUtils;

public class Layout {

    private static final String gitSvnName = "git-svn";

    private static final Branch gitSvnSpec = new Branch(":refs/remotes/git-svn");
    private static final Branch trunkSpec = new Branch("trunk:refs/remotes/trunk");
    private static final Branch branchesSpec = new Branch("branches/*:refs/remotes/*");
    private static final Branch tagsSpec = new Branch("tags/*:refs/remotes/tags/*");

    private static final Branch svnTrunkSpec = new Branch("trunk:refs/remotes/svn/trunk");
    private static final Branch svnBranchesSpec = new Branch("branches/*:refs/remotes/svn/*");
    private static final Branch plainTagsSpec = new Branch("tags/*:refs/tags/*");
    private static final Branch svnRemoteTagsSpec = new Branch("tags/*:refs/remote-tags/svn/*");

    private static final Branch trunkSvnSpec = new Branch("trunk:refs/remotes/svn/trunk");
    private static final Branch svnNestedBranchesSpec = new Branch("branches/*:refs/remotes/svn/branches/*");
    private static final Branch svnNestedTagsSpec = new Branch("tags/*:refs/remote-tags/svn/tags/*");

    public static final Layout STANDARD = new Layout(trunkSpec, branchesSpec, tagsSpec);
    public static final Layout STANDARD_TAGS = new Layout(trunkSpec, branchesSpec, plainTagsSpec);
    public static final Layout COMPLIANT = new Layout(svnTrunkSpec, svnBranchesSpec, svnRemoteTagsSpec);
    /**
     * INITIAL has only a trunk spec; its branches and tags are null, so its allRefs holds one
     * entry.
     */
    public static final Layout INITIAL = new Layout(gitSvnSpec, null, null);
    public static final Layout NESTED = new Layout(trunkSvnSpec, svnNestedBranchesSpec, svnNestedTagsSpec);

    protected final Branch trunk;
    protected final Branch branches;
    protected final Branch tags;
    protected final Collection extraRefs;
    /**
     * The find methods rely on this order for priority: a spec earlier in the list wins over any
     * later one.
     */
    protected final Collection allRefs;
    /**
     * Consulted by isKnownRef and isKnownPath; it is filled once in the constructor and not
     * changed afterwards.
     */
    protected final Collection knownRefs;

    public final static String svnRemotesPrefix = "refs/remotes/svn/";
    public final static String svnRemoteTagsPrefix = "refs/remote-tags/svn/";
    public final static String remoteTagsKey = "remote-tags";

    /**
     * Strips the leading slash from each URL's path so that both prefixes join with spec paths in
     * the same form, then defers to refsMatch.
     */
    public static boolean sameBranchRefs(SvnUrl remoteA, Layout layoutA, SvnUrl remoteB, Layout layoutB) {
        String prefixA = PathUtils.stripLeadingSlash(remoteA.getPath());
        String prefixB = PathUtils.stripLeadingSlash(remoteB.getPath());

        return refsMatch(prefixA, layoutA, prefixB, layoutB);
    }

    /**
     * True when every spec of layoutB, joined under prefixB, segment-matches at least one spec of
     * layoutA under prefixA. The check runs one way, so extra specs in layoutA don't matter, and a
     * layoutB with no specs always matches.
     */
    public static boolean refsMatch(String prefixA, Layout layoutA, String prefixB, Layout layoutB) {
        Collection allA = layoutA.getAllRefs();

        for (Branch spec: (Collection<Branch>)layoutB.getAllRefs()) {
            String refB = PathUtils.joinPath(prefixB, spec.getPath());
            boolean found = false;

            for (Branch specA: (Collection<Branch>)allA) {
                String refA = PathUtils.joinPath(prefixA, specA.getPath());

                if (PathUtils.segmentsMatch(refA, refB)) {
                    found = true;
                    break;
                }
            }

            if (!found)
                return false;
        }

        return true;
    }

    public Layout(Branch trunk, Branch branches, Branch tags) {
        this(trunk, branches, tags, null);
    }

    /**
     * Any of the specs, and extraRefs, may be null; only non-null ones enter allRefs, and
     * knownRefs is derived from allRefs right away.
     */
    public Layout(Branch trunk, Branch branches, Branch tags, Collection extraRefs) {
        this.trunk = trunk;
        this.branches = branches;
        this.tags = tags;
        this.extraRefs = extraRefs;

        allRefs = new ArrayList(3);
        if (trunk != null)
            allRefs.add(trunk);
        if (branches != null)
            allRefs.add(branches);
        if (tags != null)
            allRefs.add(tags);
        if (extraRefs != null)
            allRefs.addAll(extraRefs);

        knownRefs = new HashSet();

        // Every parent path/ref pair of a spec is recorded as reserved
        for (Branch spec: (Collection<Branch>)allRefs) {
            String path = spec.getPath();
            String refName = spec.toRef().getName();

            while (PathUtils.countSegments(path) > 0 && PathUtils.countSegments(refName) > 0) {
                path = PathUtils.parentPath(path);
                refName = PathUtils.parentPath(refName);
                knownRefs.add(new Branch(path, refName));
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        // Requires the exact same class, so an instance of a subclass never equals a plain Layout.
        if (other == null || other.getClass() != getClass())
            return false;

        Layout otherLayout = (Layout)other;

        // knownRefs is left out of the comparison because it is derived from allRefs.
        return ObjectUtils.equals(trunk, otherLayout.trunk)
                && ObjectUtils.equals(branches, otherLayout.branches)
                && ObjectUtils.equals(tags, otherLayout.tags)
                && ObjectUtils.equals(extraRefs, otherLayout.extraRefs)
                && ObjectUtils.equals(allRefs, otherLayout.allRefs);
    }

    @Override
    public int hashCode() {
        // XORs the same fields that equals compares, using 0 for nulls, so equal layouts get equal
        // hash codes.
        return 0
                ^ (trunk != null ? trunk.hashCode() : 0)
                ^ (branches != null ? branches.hashCode() : 0)
                ^ (tags != null ? tags.hashCode() : 0)
                ^ (extraRefs != null ? extraRefs.hashCode() : 0)
                ^ (allRefs != null ? allRefs.hashCode() : 0);

    }

    public Branch getTrunk() {
        return trunk;
    }

    /**
     * Binds branchName using the first spec in allRefs whose ref side matches it. If an earlier
     * spec would also claim the resulting path, or the resulting pair is reserved, it returns null
     * rather than trying later specs.
     */
    public Branch findSpecForPath(BranchName branchName) {
        for (Branch spec: (Collection<Branch>)getAllRefs()) {
            Branch specForPath = spec.withRefIfMatches(branchName);

            if (specForPath != null) {
                for (Branch higherLevelSpec: (Collection<Branch>)getAllRefs()) {
                    // Identity check: only the specs listed before the matching one are consulted.
                    if (higherLevelSpec == spec)
                        break;

                    if (higherLevelSpec.withMatchingPath(specForPath.getPath()) != null)
                        return null;
                }

                if (isReserved(specForPath))
                    return null;

                return specForPath;
            }
        }

        return null;
    }

    /**
     * Mirror of findSpecForPath: ref is matched against each spec's path side, and earlier specs
     * are checked against the resulting ref.
     */
    public Branch findSpecForRef(String ref) {
        for (Branch spec: (Collection<Branch>)getAllRefs()) {
            Branch specForRef = spec.withMatchingPath(ref);

            if (specForRef != null) {
                for (Branch higherLevelSpec: (Collection<Branch>)getAllRefs()) {
                    if (higherLevelSpec == spec)
                        break;

                    if (higherLevelSpec.withRefIfMatches(specForRef.toRef()) != null)
                        return null;
                }

                if (isReserved(specForRef))
                    return null;

                return specForRef;
            }
        }

        return null;
    }

    /**
     * Like findSpecForRef, but the name is first bound to the spec's wildcards by bindWildcards,
     * then put through the same earlier-spec and reserved checks.
     */
    public Branch findSpecForRemote(String remoteName) {
        for (Branch spec: (Collection<Branch>)getAllRefs()) {
            Branch specForPath = spec.bindWildcards(remoteName);

            if (specForPath != null) {
                for (Branch higherLevelSpec: (Collection<Branch>)getAllRefs()) {
                    if (higherLevelSpec == spec)
                        break;

                    if (higherLevelSpec.withRefIfMatches(specForPath.toRef()) != null)
                        return null;
                }

                if (isReserved(specForPath))
                    return null;

                return specForPath;
            }
        }

        return null;
    }

    /**
     * Tries the full path, then each parent that PathUtils.parentPath yields, and returns the
     * first spec found. The empty path is the last one tried; after it fails, the result is null.
     */
    public Branch findSpecForBranchPath(String branchPath) {
        String path = branchPath;

        while (true) {
            Branch spec = findSpecForRef(path);

            if (spec != null)
                return spec;
            else if (path.length() == 0)
                return null;

            path = PathUtils.parentPath(path);
        }
    }

    /**
     * Fails with a message naming the layout unless remoteName maps under it. It then returns the
     * shortest trailing run of segments that findSpecForRemote binds back to exactly remoteName,
     * or remoteName itself when none does.
     */
    public String toBranchName(String remoteName) {
        Check.checkWithMessage(
                findSpecForRef(remoteName) != null,
                "SVN branch " + remoteName + " contradicts the layout " + toString());

        Iterable<String> pathSegs = PathUtils.segments(remoteName);
        LinkedList<String> reversedSegs = new LinkedList();

        // Prepending each segment reverses their order, so the loop below grows the suffix from
        // the last segment outward.
        for (String segment: pathSegs)
            reversedSegs.add(0, segment);

        String pathSuffix = "";

        // Shortest trailing part of the path that maps back to the same remote path
        for (String segment: reversedSegs) {
            // For a/b/c the candidates are c, then b/c, then a/b/c.
            pathSuffix = PathUtils.joinPath(segment, pathSuffix);

            Branch spec = findSpecForRemote(pathSuffix);

            if (spec != null && remoteName.equals(spec.getPath()))
                return pathSuffix;
        }

        return remoteName;
    }

    /**
     * Returns the first ordered pair of distinct spec instances that overlap where neither equals
     * the trunk spec, or null. A layout without a trunk spec always yields null.
     */
    public Branch[] findConflictPair() {
        Branch trunkSpec = getTrunk();
        Collection specs = getAllRefs();

        for (Branch specA: (Collection<Branch>)specs) {
            for (Branch specB: (Collection<Branch>)specs) {
                if (specA != specB && Branch.overlaps(specA, specB) && trunkSpec != null && !trunkSpec.equals(specA) && !trunkSpec.equals(specB))
                    return new Branch[] { specA, specB };
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // These are identity comparisons: a Layout that equals a constant but was built separately
        // is described by its specs instead of the short name.
        if (STANDARD == this)
            return "standard";

        if (COMPLIANT == this)
            return "compliant";

        if (INITIAL == this)
            return "initial";

        if (STANDARD_TAGS == this)
            return "standard-tags";

        return describeSpecs();
    }

    /**
     * Appends each spec's string followed by a semicolon, so two specs give a;b; with a trailing
     * semicolon, and no specs give the empty string.
     */
    public String describeSpecs() {
        StringBuilder sb = new StringBuilder();

        for (Branch spec: (Collection<Branch>)allRefs)
            sb.append(spec).append(';');

        return sb.toString();
    }

    public Branch getBranches() {
        return branches;
    }

    public Branch getTags() {
        return tags;
    }

    public Collection getExtraRefs() {
        return extraRefs;
    }

    public Collection getAllRefs() {
        return allRefs;
    }

    /**
     * Tests a path string against the path side of each reserved pair.
     */
    private boolean isKnownRef(String ref) {
        for (Branch knownRef: (Collection<Branch>)knownRefs)
            if (knownRef.matchesPath(ref))
                return true;

        return false;
    }

    /**
     * Tests a branch name against the ref side of each reserved pair.
     */
    private boolean isKnownPath(BranchName branchName) {
        for (Branch knownRef: (Collection<Branch>)knownRefs)
            if (knownRef.matchesRef(branchName))
                return true;

        return false;
    }

    /**
     * A match on either side is enough to reject the spec.
     */
    private boolean isReserved(Branch spec) {
        String path = spec.getPath();
        BranchName branchName = spec.toRef();

        return isKnownRef(path) || isKnownPath(branchName);
    }

}
