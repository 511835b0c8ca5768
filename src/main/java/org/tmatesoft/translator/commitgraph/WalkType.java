/*
 * Two constants naming commit walk kinds, with no fields or methods.
 */
package org.tmatesoft.translator.commitgraph;

enum WalkType
{
    PUSHABLE_COMMITS_WALK, BOUNDARY_COMMITS_WALK;
}
