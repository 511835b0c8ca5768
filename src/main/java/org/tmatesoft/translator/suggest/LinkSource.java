/*
 * A result source that can list links from a repository; equals and hashCode are redeclared
 * because instances serve as map keys when sources are counted.
 */
package org.tmatesoft.translator.suggest;

import java.util.List;

import org.tmatesoft.translator.commitgraph.ResultSource;
import org.tmatesoft.translator.sync.RepositoryContext;

public interface LinkSource extends ResultSource {

    List findLinks(RepositoryContext repository);

    boolean equals(Object other);

    int hashCode();
    
}
