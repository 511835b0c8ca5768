package org.tmatesoft.translator.process.platform;

class FallbackHelper {
}
