/*
 * Pairs a held-or-later flag with a resource label and a sort rank, so held entries sort ahead of
 * later ones.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeStatus implements Serializable, Comparable<TypeStatus> {

    private boolean held;
    private String label;
    private int rank;

    /**
     * The Boolean is unboxed by the if test, so passing null throws NullPointerException.
     */
    public TypeStatus(Boolean held) {
        if(held){
            this.held = true;
            label = App.getAppResources().getString(R.string.lbl_held);
            this.rank = 1;
        }else{
            this.held = false;
            label = App.getAppResources().getString(R.string.lbl_later);
            this.rank = 2;
        }
    }

    public boolean isHeld() {
        return held;
    }

    /** The document status this stands for: "true" held (posted, shown as completed), "false" later. */
    public String getCode() {
        return String.valueOf(held);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Rank 1 for held and 2 for later puts held first in ascending order.
     */
    public int compareTo(TypeStatus status) {
        return rank > status.rank ? 1 : rank < status.rank ? -1 : 0;
    }
}
