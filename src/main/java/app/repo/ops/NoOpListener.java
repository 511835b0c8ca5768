/*
 * Implements each listener callback it declares (before and after add, delete and open events on a
 * DeltaEditor) with an empty body, so it can be passed wherever a listener is required but nothing
 * should react.
 */
package app.repo.ops;

import app.bridge.fetch.DeltaEditor;

class NoOpListener implements EventListener {
    public void beforeAddDir( DeltaEditor c, String path ) {
    }

    public void afterAddDir( DeltaEditor c, String path ) {
    }

    public void beforeDelete( DeltaEditor c, String path ) {
    }

    public void afterDelete( DeltaEditor c, String path ) {
    }

    public void beforeOpenDir( DeltaEditor c, String path ) {
    }

    public void afterOpenDir( DeltaEditor c, String path ) {
    }

    public void beforeOpen( DeltaEditor c, String path ) {
    }

    public void afterOpen( DeltaEditor c, String path ) {
    }
}
