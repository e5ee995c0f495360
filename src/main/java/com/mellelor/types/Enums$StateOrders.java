package com.mellelor.types;

public enum Enums$StateOrders {
    NONE,
    NEW,
    WORK,
    END,
    CANCEL
}
