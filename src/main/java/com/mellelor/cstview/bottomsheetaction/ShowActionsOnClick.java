package com.mellelor.cstview.bottomsheetaction;

import android.content.Context;

import java.util.List;

public interface ShowActionsOnClick {
    List getActions(String tag);

    /** Opens the bottom sheet with copy/share and the apps that handle the owner's actions for the text. */
    static void show(ShowActionsOnClick owner, Context context, String text) {
        new BottomSheetAction(owner.getActions(text), text, context).show();
    }
}
