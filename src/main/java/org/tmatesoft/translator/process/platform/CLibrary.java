/*
 * JNA interface whose methods are bound to native C library functions.
 */
package org.tmatesoft.translator.process.platform;

import com.sun.jna.Library;

public interface CLibrary extends Library {
    int kill(int pid, int signal);
    int getpid();

    int a(CharSequence arg, CharSequence... args);
}
