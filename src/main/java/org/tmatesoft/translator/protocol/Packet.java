/*
 * Builds protocol messages as trees of lists and strings, and reads them back by child index
 * paths. build writes text with SExpressionParser's writers and parses it into the tree it keeps.
 * Position 0 holds the type. Position 1 holds the argument list, or the description when there are
 * no arguments. Position 2 holds a description that follows the arguments.
 */
package org.tmatesoft.translator.protocol;

import app.soldevel.Check;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.TranslatorException;

public class Packet implements ProcessDescriptor {
    private SExpression tree;

    /**
     * Carries two arguments and no description: the text from ConsoleReporter.formatCauseChain,
     * then the printed stack trace.
     */
    public static Packet createError(Status status, Throwable th) {
        StringWriter bytes = new StringWriter();
        th.printStackTrace(new PrintWriter(bytes));
        String details = ConsoleReporter.formatCauseChain(th);
        return create(status, details, bytes.toString());
    }

    /**
     * Returns null instead of throwing when building fails, so callers must check the result.
     */
    public static Packet create(Status status, String ...args) {
        try {
            return build(status.toString(), null, args);
        } catch (TranslatorException e) {
            return null;
        }
    }

    /**
     * Check rejects a null name before anything is built.
     */
    public static Packet fromMessage(ProcessDescriptor descriptor) throws TranslatorException {
        Check.requireNonNullMsg(descriptor.getName(),
                "Failed to build packet: missing name %s" + descriptor);
        List args = descriptor.getArgs();
        return build(descriptor.getName(),
                descriptor.getDescription(),
                (String[]) args.toArray(new String[args.size()]));
    }

    /**
     * Example: build("ok", null, "a", "b c") yields "(ok (a 3:b c ))", because the space in "b c"
     * forces a length prefix. A null or empty args leaves the list out, which moves any
     * description to position 1.
     */
    public static Packet build(String name, String description, String ...args) throws TranslatorException {
        StringBuffer source = new StringBuffer();
        try {
            SExpressionParser.writeOpen(source);
            SExpressionParser.writeString(name, source);
            if (args != null && args.length > 0) {
                SExpressionParser.writeOpen(source);
                String[] strings = args;
                for (int i = 0; i < strings.length; i++) {
                    String str = strings[i];
                    SExpressionParser.writeString(str, source);
                }
                SExpressionParser.writeClose(source);
            }
            if (description != null) {
                SExpressionParser.writeString(description, source);
            }
            SExpressionParser.writeClose(source);
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
        SExpression tree = new SExpressionParser().parse(source.toString());
        return new Packet(tree);
    }

    public Packet(SExpression tree) {
        this.tree = tree;
    }

    /**
     * A type that matches no constant's wire word, or a missing type, gives UNKNOWN.
     */
    public Status getStatus() {
        String status = getType();
        Status[] all = Status.values();
        for (int i = 0; i < all.length; i++) {
            Status s = all[i];
            if (ObjectUtils.equals(s.toString(), status))
                return s;
        }
        return Status.UNKNOWN;
    }

    public void write(Appendable target) throws IOException {
        tree.write(target);
    }

    public String getType() {
        return getValue(0);
    }

    /**
     * Path {1, 0} reads the first argument. Gives null when an index runs past the children or
     * when the node reached is a list, which carries no value.
     */
    public String getValue(int ...path) {
        SExpression current = tree;
        int[] elements = path;
        for (int i = 0; i < elements.length; i++) {
            int i1 = elements[i];
            current = current.getChild(i1);
            if (current == null) return null;
        }
        return current.getValue();
    }

    /**
     * A missing node or a plain string counts 0.
     */
    public int countItems(int ...path) {
        SExpression current = tree;
        int[] arr = path;
        for (int i = 0; i < arr.length; i++) {
            int i1 = arr[i];
            current = current.getChild(i1);
            if (current == null) return 0;
        }
        return (current.getChildren() != null) ? current.getChildren().size() : 0;
    }

    public String getName() {
        return getType();
    }

    /**
     * Nested lists among the arguments have no value and are skipped.
     */
    public List getArgs() {
        int len = countItems(1);
        List result = new ArrayList(len + 1);
        for (int i = 0; i < len; i++) {
            String item = getValue(1, i);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Takes position 2, or position 1 when there is no argument list, so "(error boom )" gives
     * "boom". A missing description becomes the empty string.
     */
    public String getDescription() {
        String description = getValue(2);
        if (description == null && countItems(1) == 0) description = getValue(1);
        return description == null ? "" : description;
    }

    public String toString() {
        return tree.toString();
    }
}
