/*
 * Click handler for confirming a product delete in FrgListProduct. It adds the id of the adapter's
 * selected item to the fragment's selectedIds, creating the set if needed, and calls
 * deleteSelected. Nothing happens without a recycler view or a selected item.
 */
package com.mellelor.fragment;

import android.content.DialogInterface;

import com.mellelor.cstobj.CstObjParrent;

import java.util.HashSet;

class FrgListProductDeleteClick implements DialogInterface.OnClickListener {
    final FrgListProduct fragment;

    FrgListProductDeleteClick(FrgListProduct frgListProduct) {
        this.fragment = frgListProduct;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        CstObjParrent selectedItem;
        if (this.fragment.recyclerView != null) {
            if (this.fragment.recyclerView != null) {
                selectedItem = this.fragment.adapter.getSelectedItem();
            } else {
                selectedItem = null;
            }
            if (selectedItem != null) {
                if (this.fragment.selectedIds == null) {
                    this.fragment.selectedIds = new HashSet();
                }
                // Because selectedIds is a set, an id that is already there is not added twice.
                this.fragment.selectedIds.add(selectedItem.getId());
                this.fragment.deleteSelected();
            }
        }
    }
}
