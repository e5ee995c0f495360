/*
 * Wraps a fiscal or non-fiscal flag with a localized label and a rank, so sorted lists put fiscal
 * (rank 1) before non-fiscal (rank 2).
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeFiscal implements Serializable, Comparable<TypeFiscal> {

    private boolean fiscal;
    private String title;
    private int rank;

    /**
     * The Boolean is unboxed by the if, so a null argument throws NullPointerException.
     */
    public TypeFiscal(Boolean fiscal) {

        if (fiscal) {
            this.fiscal = true;
            this.title = App.getAppResources().getString(R.string.lbl_fiscal);
            this.rank = 1;

        } else {
            this.fiscal = false;
            this.title = App.getAppResources().getString(R.string.lbl_nonfiscal);
            this.rank = 2;
        }
    }

    @Override
    public int compareTo(TypeFiscal other) {

        return (this.rank > other.rank) ? 1 : ((this.rank < other.rank) ? -1 : 0); // по рейтингу
    }

    public boolean getFiscal() {
        return fiscal;
    }

}
