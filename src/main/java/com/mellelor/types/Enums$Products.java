package com.mellelor.types;

public enum Enums$Products {
    INVENTORY,
    SERVICE,
    SET,
    GROUP
}
