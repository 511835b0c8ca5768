/*
 * Declares no fields or methods, so an instance carries only its identity.
 */
package app.bridge.fetch;

class EmptyMarker {

}
