/*
 * Keeps a stack of ignore nodes so that each pushed relative path gets, as its parent, the nearest
 * stacked node whose prefix it starts with. Paths must arrive with parents before their children.
 */
package app.attributes;

import java.util.ArrayList;
import java.util.List;

public class AttributeStack {
    private final List stack = new ArrayList();

    public NestedIgnore pushNode(String path, IgnoreFile ignoreFile) {
        if (path.startsWith("/")) {
            throw new RuntimeException();
        }
        // Pops every node whose prefix the new path does not start with.
        while (this.stack.size() > 0
                && !path.startsWith(((NestedIgnore)this.stack.get(this.stack.size() - 1)).getPrefix())) {
            this.stack.remove(this.stack.size() - 1);
        }
        NestedIgnore parentNode = this.stack.size() > 0
                ? (NestedIgnore)this.stack.get(this.stack.size() - 1)
                : null;
        NestedIgnore node = new NestedIgnore(ignoreFile, path, parentNode);
        this.stack.add(node);
        return node;
    }
}
