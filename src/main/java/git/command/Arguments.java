/*
 * Ordered, growable list of command-line words that command classes fill through chained add
 * calls. Null words are silently dropped, so optional values can be passed without checks.
 */
package git.command;

import java.util.ArrayList;
import java.util.List;

public class Arguments {
    public static Arguments of(String arg) {
        Arguments arguments = create();
        arguments.add(arg);
        return arguments;
    }

    public static Arguments create() {
        return new Arguments();
    }

    private Arguments() {
        arguments = new ArrayList();
    }

    public Arguments add(String s) {
        // Skipping null here keeps unset optional fields out of the command line.
        if (s != null)
            arguments.add(s);
        return this;
    }

    public List getArguments() {
        return arguments;
    }

    private final List arguments;
}
