/*
 * Describes a requested process by name, raw argument list and description; the name selects the
 * factory, and the whole descriptor goes to that factory for parsing.
 */
package org.tmatesoft.translator.process;

import java.util.List;

public interface ProcessDescriptor {

    public String getName();

    public List getArgs();

    public String getDescription();

}
