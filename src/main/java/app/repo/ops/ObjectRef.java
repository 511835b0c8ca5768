/*
 * Wraps a JGit ObjectId as a value: factories build it from raw bytes, hex strings or an existing
 * id. equals and hashCode delegate to the wrapped id, and the raw writers copy its bytes out.
 * parse and fromNonZero turn the all-zero id into null, so null means no object along those paths,
 * while zero() and the public constructor keep the zero id wrapped.
 */
package app.repo.ops;

import app.errors.ConfigException;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jgit.lib.ObjectId;

public class ObjectRef {
    public static ObjectRef zero( ) {
        return new ObjectRef( ObjectId.zeroId( ) );
    }

    public static boolean isValid( String hexStr ) {
        return ObjectId.isId( hexStr );
    }

    public static String toHex( ObjectId id ) {
        return ObjectId.toString( id );
    }

    public static ObjectRef fromRaw( byte[] raw ) {
        return new ObjectRef( ObjectId.fromRaw( raw ) );
    }

    /**
     * A null input gives null, a string ObjectId.fromString rejects becomes a ConfigException, and
     * a valid string naming the zero id also gives null through fromNonZero.
     */
    public static ObjectRef parse( String r ) throws ConfigException {
        ObjectId id;
        if ( r == null) return null;

        try {
            id = ObjectId.fromString( r );
        } catch ( IllegalArgumentException e ) {
            throw new ConfigException( e );
        }
        return fromNonZero( id );
    }

    public static ObjectRef fromNonZero( ObjectId id ) {
        // Both a null id and the all-zero id map to null; any other id is wrapped.
        return id == null || id.equals( ObjectId.zeroId( ) ) ? null : wrap( id );
    }

    public static ObjectRef wrap( ObjectId objectId ) {
        return new ObjectRef( objectId );
    }

    public static ObjectId unwrap( ObjectRef ref ) {
        // Null-tolerant counterpart of getObjectId, so callers can unwrap an optional ref in one
        // step.
        return ref == null ? null : ref.objectId;
    }

    /**
     * Unlike parse, this keeps the zero id and lets the IllegalArgumentException from fromString
     * escape unwrapped.
     */
    public ObjectRef( String r ) {
        objectId = ObjectId.fromString( r );
    }

    private ObjectRef( ObjectId objectId ) {
        this.objectId = objectId;
    }

    @Override
    public String toString( ) {
        // getName yields the id's hex form.
        return objectId.getName( );
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        ObjectRef id = ( ObjectRef ) o;

        if ( !objectId.equals( id.objectId ) ) return false;


        return true;
    }

    @Override
    public int hashCode( ) {
        return objectId.hashCode();
    }

    /**
     * Compares two ids stored in the byte arrays at the given offsets and does not look at this
     * instance's id at all.
     */
    public boolean equalsRaw( byte[] b1, int offset1, byte[] b2, int offset2 ) {
        return ObjectId.equals( b1, offset1, b2, offset2 );
    }

    public void writeRaw( OutputStream out ) throws IOException {
        objectId.copyRawTo( out );
    }

    public void copyRawTo( byte[] raw, int offset ) {
        objectId.copyRawTo( raw, offset );
    }

    public ObjectId getObjectId( ) {
        return objectId;
    }

    private final ObjectId objectId;

}
