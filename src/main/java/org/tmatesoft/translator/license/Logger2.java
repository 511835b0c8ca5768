package org.tmatesoft.translator.license;

/**
 * Where the license code reports errors and gets its exceptions from. The application installs its
 * own reporter (DefaultErrorReporter); until then errors are dropped and plain exceptions are made.
 */
public class Logger2 {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Stays this do-nothing reporter until setInstance replaces it.
     */
    private static Logger2 instance = new Logger2();

    /**
     * Synchronized on the class, so a reporter that one thread sets is seen by the others.
     */
    public static synchronized Logger2 getInstance() {
        return instance;
    }

    public static synchronized void setInstance(Logger2 logger) {
        instance = logger;
    }

    /**
     * Two lower-case digits per byte, most significant nibble first.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops the sign bits: byte 0xA5 gives 'a', then '5'.
            result.append(HEX_DIGITS[(bytes[i] >> 4) & 0xF]);
            result.append(HEX_DIGITS[bytes[i] & 0xF]);
        }
        return result.toString();
    }

    /**
     * Drops the error; a replacement reporter overrides this.
     */
    public void error(Throwable throwable, String message, Object... args) {
    }

    public Throwable newException(String message, Object... arguments) {
        return new Exception(format(message, arguments));
    }

    public Throwable newRuntimeException(String message, Object... arguments) {
        return new RuntimeException(format(message, arguments));
    }

    public Throwable wrapException(Throwable throwable, String message, Object... arguments) {
        return new Exception(format(message, arguments), throwable);
    }

    private static String format(String message, Object... arguments) {
        // Without arguments the message is used as is, so a lone '%' in it cannot make
        // String.format throw.
        return message != null && arguments != null && arguments.length > 0 ? String.format(message, arguments) : message;
    }
}
