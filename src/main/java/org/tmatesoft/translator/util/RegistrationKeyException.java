package org.tmatesoft.translator.util;

import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.license.RegistrationEntry;

public class RegistrationKeyException extends ConfigurationException {
    
    private final List problems;
    
    public RegistrationKeyException(String message, List problems) {
        // A null message is replaced by a default header line.
        super(message == null ? "Invalid registration key provided:" : message);
        this.problems = problems;
    }
    
    public List getProblems() {
        return problems;
    }
    
    /**
     * Appends one description per problem, each ending in a newline. With two problems the result
     * is "header\nA\nB\n". problems must be a non-null list of RegistrationEntry.
     */
    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        message.append(super.getMessage());
        message.append('\n');
        for (Iterator allProblems = problems.iterator(); allProblems.hasNext();) {
            RegistrationEntry problem = (RegistrationEntry) allProblems.next();
            message.append(problem.getMessage());
            message.append('\n');
        }
        return message.toString();
    }
    
}
