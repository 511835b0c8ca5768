/*
 * States of EolDetector: scanning, just after a CR, and done.
 */
package app.git.attributes;

enum EolState {
	MAIN, RECEIVED_CR, FINISHED;
}
