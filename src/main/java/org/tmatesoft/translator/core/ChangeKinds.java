package org.tmatesoft.translator.core;

import app.repo.ops.ChangeKind;

/**
 * Progress record kind for a translated revision; its mark is the revision number.
 */
public final class ChangeKinds extends ChangeKind {

    public static final ChangeKind REVISION = new ChangeKinds("revision");

    /**
     * The constructor is private, so REVISION is the only kind this class makes.
     */
    private ChangeKinds(String value) {
        super(value);
    }

}
