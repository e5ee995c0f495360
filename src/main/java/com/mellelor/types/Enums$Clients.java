package com.mellelor.types;

public enum Enums$Clients {
    PERSON,
    COMPANY
}
