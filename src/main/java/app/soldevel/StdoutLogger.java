/*
 * A logger that prints each message as one line to standard output.
 */
package app.soldevel;

public class StdoutLogger extends BaseLogger {
    @Override
    public void log(String str) {
        System.out.println(str);
    }
}
