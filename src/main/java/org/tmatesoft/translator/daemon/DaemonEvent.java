/*
 * Names three kinds of daemon event: a repository event, and the start and finish of a
 * translation.
 */
package org.tmatesoft.translator.daemon;

enum DaemonEvent {

  REPOSITORY_EVENT, TRANSLATION_STARTED, TRANSLATION_FINISHED

}
