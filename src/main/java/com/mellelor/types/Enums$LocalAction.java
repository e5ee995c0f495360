package com.mellelor.types;

public enum Enums$LocalAction {
    NONE,
    CREATE,
    EDIT,
    DELETE
}
