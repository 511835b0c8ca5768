/*
 * A tree node that is either a list of child nodes or a single string value; write turns it back
 * into protocol text.
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tmatesoft.translator.logging.ErrorLog;

public class SExpression {
    private List children;
    private String value;

    public SExpression(String value) {
        this.value = value;
    }

    /**
     * Only this constructor creates a child list. The string constructor leaves children null,
     * which callers of getChildren must handle.
     */
    public SExpression() {
        children = new LinkedList();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an index past the end, or when called on a string node.
     */
    public SExpression getChild(int index) {
        if (getChildren() != null && index < getChildren().size()) {
            return (SExpression) getChildren().get(index);
        }
        return null;
    }

    public List getChildren() {
        return children;
    }

    /**
     * An empty list and a null value both write nothing, so "()" does not survive a round trip.
     */
    public void write(Appendable target) throws IOException {
        if (children != null && children.size() > 0) {
            SExpressionParser.writeOpen(target);
            for (Iterator subExprs = children.iterator(); subExprs.hasNext();) {
                SExpression subExpr = (SExpression) subExprs.next();
                subExpr.write(target);
            }
            SExpressionParser.writeClose(target);
        } else if (value != null) {
            SExpressionParser.writeString(value, target);
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        try {
            write(buf);
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
        }
        return buf.toString();
    }

}
