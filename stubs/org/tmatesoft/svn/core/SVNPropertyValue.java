/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A property value, kept either as text or as raw bytes.
 */
public final class SVNPropertyValue {

    private final String string;
    private final byte[] bytes;

    private SVNPropertyValue(String string, byte[] bytes) {
        this.string = string;
        this.bytes = bytes;
    }

    /**
     * A text value; null stays null.
     */
    public static SVNPropertyValue create(String value) {
        return value == null ? null : new SVNPropertyValue(value, null);
    }

    /**
     * A value read as bytes. Properties in the reserved "svn:" namespace are text by definition
     * and are decoded as UTF-8; all others stay binary.
     */
    public static SVNPropertyValue create(String propertyName, byte[] data) {
        if (data == null) {
            return null;
        }
        if (propertyName != null && SVNProperty.isSVNProperty(propertyName)) {
            return new SVNPropertyValue(new String(data, StandardCharsets.UTF_8), null);
        }
        return new SVNPropertyValue(null, data.clone());
    }

    /**
     * The value as text, decoding bytes as UTF-8; null for null.
     */
    public static String getPropertyAsString(SVNPropertyValue value) {
        if (value == null) {
            return null;
        }
        return value.isString() ? value.string : new String(value.bytes, StandardCharsets.UTF_8);
    }

    public boolean isString() {
        return string != null;
    }

    public boolean isBinary() {
        return bytes != null;
    }

    public String getString() {
        return string;
    }

    /**
     * The raw bytes; a text value is given as its UTF-8 encoding.
     */
    public byte[] getBytes() {
        return bytes != null ? bytes.clone() : string.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SVNPropertyValue)) {
            return false;
        }
        return Arrays.equals(getBytes(), ((SVNPropertyValue) o).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }

    @Override
    public String toString() {
        return getPropertyAsString(this);
    }
}
