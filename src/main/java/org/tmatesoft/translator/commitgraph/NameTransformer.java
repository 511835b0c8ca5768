/*
 * Maps one name to another; IDENTITY holds a shared VersionPatternFormatter instance.
 */
package org.tmatesoft.translator.commitgraph;

public interface NameTransformer {

    NameTransformer IDENTITY = new VersionPatternFormatter();

    String map(String name);

}
