/*
 * Writes SVNKit debug log events as single timestamped lines to a print stream, or drops them all
 * when the stream is null. Every message goes through writeLine, which masks Basic authorization
 * credentials. It then prints the wall-clock time, the milliseconds since startMillis, and the
 * thread name with its identity hash. Log level and log type are ignored.
 */
package app.soldevel;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

public class JulLogger extends SVNDebugLogAdapter {
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a block
     * synchronized on it.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final PrintStream printStream;
    private final long startMillis;

    public JulLogger(PrintStream printStream, long startMillis) {
        this.printStream = printStream;
        this.startMillis = startMillis;
    }

    public void log(SVNLogType logType, Throwable th, Level logLevel)  {
        // A throwable is logged as its message followed by its stack trace.
        writeLine(th.getMessage(), th);
    }

    public void log(SVNLogType logType, String message, Level logLevel) {
        writeLine(message, null);
    }

    public void log(SVNLogType logType, String message, byte[] data)  {
        if (printStream == null) {
            return;
        }
        // Line breaks in the data become spaces, so one call gives one log line; the bytes are
        // decoded with the platform default charset.
        writeLine(message + ": '" + new String(data).replace('\n', ' ').replace('\r', ' ') + "'", null);
    }

    public OutputStream createInputLogStream() {
        // With no stream, null is returned instead of the adapter's logging streams, so no traffic
        // is captured.
        return this.printStream != null ? super.createInputLogStream() : null;
    }

    public OutputStream createOutputLogStream() {
        return this.printStream != null ? super.createOutputLogStream() : null;
    }

    public void writeLine(String message, Throwable th) {
        if (printStream == null) {
            return;
        }


        final String maskedMessage = maskAuthorization(message);
        final long timeMillis = System.currentTimeMillis();
        // The elapsed time is left-padded with spaces to 9 characters, so 1234 becomes five spaces
        // then 1234; longer values are kept whole.
        final String absTime = padAt(String.valueOf(timeMillis - startMillis), 9, 0, ' ');
        final String timeText;
        synchronized (timeFormat) {
            timeText = timeFormat.format(new Date(timeMillis));
        }
        printStream.println(timeText + " " + absTime + " [" + Thread.currentThread().getName() + identityTag(Thread.currentThread()) + "] " + maskedMessage);
        if (th != null) {
            th.printStackTrace(this.printStream);
        }
        printStream.flush();
    }

    /**
     * Example: "Authorization: Basic abc=" keeps everything up to the space after Basic and
     * replaces the 4 characters abc= with XXXX. Messages without the header or with another scheme
     * are returned unchanged.
     */
    private static String maskAuthorization(String maybeAuth) {
        final String auth = "authorization:";
        final String basic = "basic";
        final String lower = maybeAuth != null ? maybeAuth.toLowerCase() : "";
        if (!lower.contains(auth)) {
            return maybeAuth;
        }
        int authPos = lower.indexOf(auth) + auth.length();
        if (!lower.substring(authPos).trim().startsWith(basic)) {
            return maybeAuth;
        }
        // Because the trimmed remainder starts with basic, searching again from authPos finds the
        // scheme word itself.
        int base64Start = lower.indexOf(basic, authPos) + basic.length();
        while (base64Start < lower.length() && lower.charAt(base64Start) == ' ') {
            ++base64Start;
        }
        if (base64Start == lower.length()) {
            return maybeAuth;
        }
        // the credentials run to the next space or to the end of the message
        int spacePos = lower.indexOf(' ', base64Start);
        int base64End = (spacePos < 0 ? lower.length() : spacePos) - 1;
        return maybeAuth.substring(0, base64Start) + padTo("", base64End - base64Start + 1, 'X') + maybeAuth.substring(base64End + 1);
    }

    private static String padTo(final String text, final int size, final char padWith) {
        if (text.length() == size) {
            return text;
        }
        final StringBuffer buffer = new StringBuffer(size);
        buffer.append(text);
        padTo(buffer, size, padWith);
        return buffer.toString();
    }

    private static String padAt(final String text, final int size, final int padAt, final char padWith) {
        if (text.length() == size) {
            return text;
        }
        final StringBuffer buffer = new StringBuffer(size);
        buffer.append(text);
        padAt(buffer, size, padAt, padWith);
        return buffer.toString();
    }

    private static StringBuffer padTo(final StringBuffer buffer, final int size, final char padWith) {
        return padAt(buffer, size, -1, padWith);
    }

    private static StringBuffer padAt(final StringBuffer buffer, final int size, final int padAt, final char padWith) {
        buffer.ensureCapacity(size);
        // A negative or past-the-end position appends the padding; otherwise pad characters are
        // inserted at that index, which shifts the existing text right.
        if (padAt < 0 || padAt >= buffer.length()) {
            while (buffer.length() < size) {
                buffer.append(padWith);
            }
        } else {
            while (buffer.length() < size) {
                buffer.insert(padAt, padWith);
            }
        }
        return buffer;
    }

    /**
     * The identity hash in upper-case hex tells apart threads that share a name.
     */
    private static String identityTag(Object obj) {
        return "@" + Integer.toHexString(System.identityHashCode(obj)).toUpperCase();
    }
}
