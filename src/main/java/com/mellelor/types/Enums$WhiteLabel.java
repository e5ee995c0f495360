package com.mellelor.types;

public enum Enums$WhiteLabel {
    MELLELOR,
    AINUR,
    POSSHOP,
    POSSERVICE,
    DIGITAL_RETAIL_SOLUTION,
    EVA
}
