/*
 * Defines levelled logging calls, with warn and error variants that also take a throwable.
 */
package app.soldevel;

public interface Logger {
    void info(String message);

    void debug(String message);

    void warn(String message);
    void warn(String message, Throwable ex);
    void log(String message);

    void error(String message, Throwable ex);

    void trace(String message);
}
