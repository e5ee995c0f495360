package com.mellelor.types;

public enum Enums$StatePayments {
    PAYMENT,
    NO_PAYMENT
}
