/*
 * Static assertion helpers that throw CheckFailedException when a condition is false, plus one
 * process-wide logger that callers read through getLogger and can replace.
 */
package app.soldevel;

import app.errors.CheckFailedException;

import java.io.PrintStream;

import org.tmatesoft.svn.util.SVNDebugLog;

public final class Check {
    /**
     * Static, so a replacement takes effect for every caller at once.
     */
    private static Logger logger = new BaseLogger();

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger customLogger) {
        logger = customLogger;
    }

    /**
     * Routes SVNKit's default debug log and this class's logger into the same JulLogger, so
     * messages reach both base and that logger.
     */
    public static void installLogger(Logger base, PrintStream stream) {
        JulLogger jul = new JulLogger(stream, System.currentTimeMillis());
        SVNDebugLog.setDefaultLog(jul);
        logger = new TeeLogger(base, jul);
    }

    public static <T> T requireNonNull(T o) {
        checkWithMessage(o != null, "Object must not be null!");
        return o;
    }

    public static <T> T requireNonNullMsg(T object, String str) {
        checkWithMessage(object != null, "Object must not be null: " + str);
        return object;
    }

    public static void requireNull(Object o) {
        check(o == null);
    }

    public static void requireEqualInts(int i, int j) {
        checkWithMessage(i == j, i + " != " + j);
    }

    public static void requireEqualObjects(Object o1, Object o2) {
        // Passes when a non-null argument equals the other one; two nulls fail.
        check((o1 != null && o1.equals(o2)) || (o2 != null && o2.equals(o1)));
    }

    public static void check(boolean z) {
        checkWithMessage(z, "");
    }

    public static void checkWithMessage(boolean condition, String message) {
        if (!condition) fail(message);
    }

    public static void fail(String message) {
        throw new CheckFailedException(message);
    }

    private Check() {
    }
}
