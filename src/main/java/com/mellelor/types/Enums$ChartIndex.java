package com.mellelor.types;

public enum Enums$ChartIndex {
    REV,
    COST,
    PROF,
    AVER
}
