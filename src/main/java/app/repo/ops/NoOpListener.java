package app.repo.ops;

import app.bridge.fetch.DeltaEditor;

/**
 * Listener that ignores every event, for callers that need one but do not react.
 */
class NoOpListener implements EventListener {

    @Override
    public void onAdd( DeltaEditor c, String path ) {
    }

    @Override
    public void onDelete( DeltaEditor c, String path ) {
    }

    @Override
    public void onModify( DeltaEditor c, String path ) {
    }

    @Override
    public void onReplace( DeltaEditor c, String path ) {
    }

    @Override
    public void onMove( DeltaEditor c, String path ) {
    }

    @Override
    public void onCopy( DeltaEditor c, String path ) {
    }

    @Override
    public void onSkip( DeltaEditor c, String path ) {
    }

    @Override
    public void onConflict( DeltaEditor c, String path ) {
    }

}
