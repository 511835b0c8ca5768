/*
 * Declares a callback that gets one path per classify call and a separate finish call.
 */
package org.tmatesoft.translator.sync;

interface DirectoryListener {
    public void classify(String path);
    public void finish();
}
