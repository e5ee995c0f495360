package com.mellelor.cstview.bottomsheetaction;

import java.util.List;

public interface ShowActionsOnClick {
    List getActions(String tag);
}
