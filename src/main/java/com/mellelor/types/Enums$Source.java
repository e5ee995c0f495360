package com.mellelor.types;

public enum Enums$Source {
    NONE,
    DEBIT,
    CREDIT
}
