/*
 * Result sink that hands each Subversion-named attribute to the owner's emitPropertyValue, along
 * with the stored path and property sink. Attributes with other names are skipped. isComplete
 * reports the owner's isRecursive.
 */
package app.git.attributes;

import app.attributes.Attribute;
import app.attributes.ResultSink;

import app.errors.RepoException;

class PropertyChangeHandler implements ResultSink {
    final AttributeMapper owner;
    final String path;
    final PropertySink handler;

    PropertyChangeHandler(AttributeMapper owner, String path, PropertySink handler) {
        this.owner = owner;
        this.path = path;
        this.handler = handler;
    }

    public boolean isComplete() {
        return owner.isRecursive();
    }

    public void accept(Attribute attr) throws RepoException {
        if (!AttributeMapper.isSvnAttributeName(attr.getKey())) {
            return;
        }
        owner.emitPropertyValue(attr, path, handler);
    }
}
