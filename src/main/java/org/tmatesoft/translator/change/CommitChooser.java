package org.tmatesoft.translator.change;

import org.tmatesoft.translator.b.selection.TailNode;

import java.util.Set;

/**
 * интерфейс определения узла (ветки) для сравнения
 */
public interface CommitChooser {

    /**
     * A false result rejects the node; the call may also record the node.
     */
    boolean accepts(TailNode node);

    TailNode choose(Set preferredSet);
}
