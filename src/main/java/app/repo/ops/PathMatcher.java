/*
 * Matches a commit pair by its name against include and exclude path lists. A hit on either list
 * gives true, and otherwise the result comes from MatchRule.ALWAYS; reversed matching ignores both
 * lists.
 */
package app.repo.ops;

import app.soldevel.PathUtils;

import java.util.List;

public class PathMatcher implements MatchRule {
    private final List includes;
    private final List excludes;

    public PathMatcher( List includes, List excludes ) {
        this.includes = includes;
        this.excludes = excludes;
    }

    @Override
    public boolean matches( CommitPair r ) {
        String url = r.getName();
        // Both argument orders are tried, so an include matches the name whether the name sits
        // above or below it in the path tree.
        for ( String i : (List<String>) includes ) {
            if ( PathUtils.isPathPrefix( url, i, false ) ||
                    PathUtils.isPathPrefix( i, url, false ) )
                return true;
        }

        // Excludes are tested in one order only, with the exclude as the first argument, and a hit
        // also returns true.
        for ( String e : (List<String>) excludes ) {
            if ( PathUtils.isPathPrefix( e, url, false ) )
                return true;
        }

        return MatchRule.ALWAYS.matches( r );
    }

    @Override
    public boolean matchesReversed( CommitPair r ) {
        return MatchRule.ALWAYS.matchesReversed( r );
    }
}
