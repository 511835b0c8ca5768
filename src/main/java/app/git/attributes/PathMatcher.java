/*
 * Adapts a property-name matcher to attribute names. Names that are not Subversion attribute names
 * are rejected. The rest are converted back to property names and passed to the filter.
 */
package app.git.attributes;

import app.soldevel.Check;

import app.attributes.AttributeException;

class PathMatcher implements PathPredicate {

    final PropertyMatcher filter;
    final AttributeMapper owner;

    PathMatcher(AttributeMapper owner, PropertyMatcher filter) {
        this.owner = owner;
        this.filter = filter;
    }

    public boolean matches(String name) {
        if (!AttributeMapper.isSvnAttributeName(name)) {
            return false;
        }
        try {
            return filter.matches(AttributeMapper.fromAttributeName(name));
        } catch (AttributeException e) {
            Check.getLogger().error(e.getMessage(), e);
            return false;
        }
    }
}
