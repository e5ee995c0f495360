package com.mellelor.types;

public enum Enums$Accounts {
    NONE,
    CASHBOX,
    WALLET,
    BANK_ACCOUNT,
    BANK_CARD,
    REGISTER,
    ALL
}
