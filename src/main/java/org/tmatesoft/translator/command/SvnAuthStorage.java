/*
 * Keeps SVNKit authentication data in memory, keyed by kind and realm joined with '$'. For
 * example, kind "svn.simple" with realm "R" is stored under "svn.simple$R". Storing again under
 * the same kind and realm replaces the earlier value.
 */
package org.tmatesoft.translator.command;

import java.util.Map;

import org.tmatesoft.svn.core.internal.util.SVNHashMap;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

class SvnAuthStorage implements ISVNAuthenticationStorage {

    private Map data;
    final SubversionOptions owner;

    SvnAuthStorage(SubversionOptions owner) {
        this.owner = owner;
        this.data = new SVNHashMap();
    }

    public void putData(String kind, String realm, Object target) {
        this.data.put(kind + '$' + realm, target);
    }

    public Object getData(String kind, String realm) {
        return this.data.get(kind + '$' + realm);
    }
}
