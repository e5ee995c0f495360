package com.mellelor.types;

public enum Enums$Reports {
    NONE,
    DETAIL,
    DAY,
    WEEK,
    MONTH,
    FINANCE,
    MOVEMENT,
    CNTR,
    SUMMARY,
    STAFF,
    SHIFT_PRODUCT
}
