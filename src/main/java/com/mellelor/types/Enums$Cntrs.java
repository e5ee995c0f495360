package com.mellelor.types;

public enum Enums$Cntrs {
    NONE,
    STORE,
    SUPPLIER,
    CLIENT,
    STAFF,
    ACCOUNT,
    COMPANY
}
