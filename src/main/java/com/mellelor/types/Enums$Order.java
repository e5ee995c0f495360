package com.mellelor.types;

public enum Enums$Order {
    NONE,
    DEBIT,
    CREDIT,
    MOVE
}
