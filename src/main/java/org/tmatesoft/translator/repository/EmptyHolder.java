package org.tmatesoft.translator.repository;

/* package */ class EmptyHolder {

}
