package org.tmatesoft.translator.command;

/**
 * ProcessListener that ignores every event; it takes the empty bodies of NullTranslationListener
 * and adds no work to any of them, so every caller that chose this observer stays silent.
 */
final class NullSetupObserver extends NullTranslationListener {
}
