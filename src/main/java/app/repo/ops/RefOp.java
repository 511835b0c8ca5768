/*
 * Contract for a ref operation that can be applied, reverted or cancelled for a Request; NONE is
 * one shared NullOperation.
 */
package app.repo.ops;

import app.errors.RepoException;

public interface RefOp {
    RefOp NONE = new NullOperation( );

    void apply( Request r ) throws RepoException;

    void revert( Request r ) throws RepoException;

    void cancel( Request r );
}
