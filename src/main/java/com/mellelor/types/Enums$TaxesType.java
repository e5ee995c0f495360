package com.mellelor.types;

public enum Enums$TaxesType {
    INCLUDE,
    EXCLUDE
}
