package org.tmatesoft.translator.sync;

interface DirectoryListener {
    public void write(String line);
    public void flush();
}
