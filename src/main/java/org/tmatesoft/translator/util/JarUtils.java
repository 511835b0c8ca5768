package org.tmatesoft.translator.util;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Jar file helpers. Every method is static.
 */
public class JarUtils {

    /**
     * A manifest that holds only its version, "1.0"; a manifest without one is written empty.
     */
    public static Manifest createManifest() {
        // Each call builds a new manifest, so callers can add entries without affecting each
        // other.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        return manifest;
    }

}
