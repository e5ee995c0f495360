package com.mellelor.types;

public enum Enums$Staff {
    NONE,
    OWNER,
    CASHIER,
    MANAGER,
    STOREMAN
}
