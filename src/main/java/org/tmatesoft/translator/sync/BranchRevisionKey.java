/*
 * Pairs a branch binding with a revision number as a hash key whose equality compares both fields
 * and accepts a null branch.
 */
package org.tmatesoft.translator.sync;

import app.repo.ops.Branch;

class BranchRevisionKey {
    final Branch branchBinding;
    final long revision;

    public BranchRevisionKey(Branch branchBinding, long revision) {
        this.branchBinding = branchBinding;
        this.revision = revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means an instance of a subclass is never equal to an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BranchRevisionKey that = (BranchRevisionKey) o;

        if (revision != that.revision) {
            return false;
        }
        if (branchBinding != null ? !branchBinding.equals(that.branchBinding) : that.branchBinding != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = branchBinding != null ? branchBinding.hashCode() : 0;
        // Folds the 64-bit revision into the hash by XOR of its high and low halves; revision 5
        // contributes 5 because the high half is zero.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "BranchRevision{" +
                "branchBinding=" + branchBinding +
                ", revision=" + revision +
                '}';
    }
}
