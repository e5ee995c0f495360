/*
 * Converts an account kind between three forms: a numeric code, a string key and an Enums.Accounts
 * value. It also attaches a localized label read through App.getAppResources(). Each constructor
 * switches on one form and fills in the others from the same table: CASHBOX 1 "cashbox",
 * BANK_ACCOUNT 2, WALLET 3, BANK_CARD 4, REGISTER 5, ALL 100 "all_accounts". Int or string input
 * that matches no case falls back to NONE with an empty label. The copy constructor goes through
 * the enum form, and instances sort by code.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeAccount implements Serializable, Comparable<TypeAccount> {
    private Enums.Accounts type;
    private String displayName;
    private String key;
    /**
     * Holds 1 to 5 for the concrete kinds, 100 for ALL and 0 for NONE, except that the int
     * constructor keeps an unmatched code as given.
     */
    private int code;

    /**
     * An unmatched code keeps its value: new TypeAccount(7) has code 7 but type NONE and an empty
     * key and label, so it sorts after REGISTER (5) and before ALL (100).
     */
    public TypeAccount(int code) {
        this.code = code;
        switch (code) {
            case 1:
                type = Enums.Accounts.CASHBOX;
                this.displayName = App.getAppResources().getString(R.string.lbl_cashbox);
                key = "cashbox";
                break;
            case 2:
                type = Enums.Accounts.BANK_ACCOUNT;
                this.displayName = App.getAppResources().getString(R.string.lbl_bank_account);
                key = "bank_account";
                break;
            case 3:
                type = Enums.Accounts.WALLET;
                this.displayName = App.getAppResources().getString(R.string.lbl_wallet);
                key = "wallet";
                break;
            case 4:
                type = Enums.Accounts.BANK_CARD;
                this.displayName = App.getAppResources().getString(R.string.lbl_bank_card);
                key = "bank_card";
                break;
            case 5:
                type = Enums.Accounts.REGISTER;
                this.displayName = App.getAppResources().getString(R.string.lbl_register);
                key = "register";
                break;
            case 100:
                type = Enums.Accounts.ALL;
                this.displayName = App.getAppResources().getString(R.string.lbl_all_accounts);
                key = "all_accounts";
                break;
            default:
                type = Enums.Accounts.NONE;
                this.displayName = "";
                key = "";
        }
    }

    /**
     * Orders by code alone, so CASHBOX (1) < REGISTER (5) < ALL (100), and two instances with the
     * same code compare as 0 whatever their keys.
     */
    @Override
    public int compareTo(TypeAccount other) {
        return Integer.compare(this.code, other.code);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Enums.Accounts getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public int getCode() {
        return code;
    }

    /**
     * Matching is exact and case-sensitive, and a null key throws NullPointerException from the
     * string switch. The key is stored as given, so "Wallet" keeps key "Wallet" with type NONE and
     * code 0.
     */
    public TypeAccount(String v) {
        this.key = v;
        switch (v) {
            case "cashbox":
                type = Enums.Accounts.CASHBOX;
                this.displayName = App.getAppResources().getString(R.string.lbl_cashbox);
                code = 1;
                break;
            case "bank_account":
                type = Enums.Accounts.BANK_ACCOUNT;
                this.displayName = App.getAppResources().getString(R.string.lbl_bank_account);
                code = 2;
                break;
            case "wallet":
                type = Enums.Accounts.WALLET;
                this.displayName = App.getAppResources().getString(R.string.lbl_wallet);
                code = 3;
                break;
            case "bank_card":
                type = Enums.Accounts.BANK_CARD;
                this.displayName = App.getAppResources().getString(R.string.lbl_bank_card);
                code = 4;
                break;
            case "register":
                type = Enums.Accounts.REGISTER;
                this.displayName = App.getAppResources().getString(R.string.lbl_register);
                code = 5;
                break;
            case "all_accounts":
                type = Enums.Accounts.ALL;
                this.displayName = App.getAppResources().getString(R.string.lbl_all_accounts);
                code = 100;
                break;
            default:
                type = Enums.Accounts.NONE;
                this.displayName = "";
                code = 0;
        }
    }

    /**
     * This is the reverse table from the enum; a null argument throws NullPointerException from
     * the enum switch, and NONE gives code 0 with an empty key and label.
     */
    public TypeAccount(Enums.Accounts type) {
        switch (type) {
            case CASHBOX:
                this.type = Enums.Accounts.CASHBOX;
                this.displayName = App.getAppResources().getString(R.string.lbl_cashbox);
                this.key = "cashbox";
                code = 1;
                break;
            case BANK_ACCOUNT:
                this.type = Enums.Accounts.BANK_ACCOUNT;
                this.displayName = App.getAppResources().getString(R.string.lbl_bank_account);
                this.key = "bank_account";
                code = 2;
                break;
            case WALLET:
                this.type = Enums.Accounts.WALLET;
                this.displayName = App.getAppResources().getString(R.string.lbl_wallet);
                this.key = "wallet";
                code = 3;
                break;
            case BANK_CARD:
                this.type = Enums.Accounts.BANK_CARD;
                this.displayName = App.getAppResources().getString(R.string.lbl_bank_card);
                this.key = "bank_card";
                code = 4;
                break;
            case REGISTER:
                this.type = Enums.Accounts.REGISTER;
                this.displayName = App.getAppResources().getString(R.string.lbl_register);
                this.key = "register";
                code = 5;
                break;
            case ALL:
                this.type = Enums.Accounts.ALL;
                this.displayName = App.getAppResources().getString(R.string.lbl_all_accounts);
                key = "all_accounts";
                code = 100;
                break;
            case NONE:
                this.type = Enums.Accounts.NONE;
                this.displayName = "";
                this.key = "";
                code = 0;
                break;
        }
    }

    /**
     * Rebuilds from the source's enum rather than copying fields, so key and code are regenerated
     * from the table: a source built with code 7 or key "Wallet" (both NONE) yields code 0 and an
     * empty key.
     */
    public TypeAccount(TypeAccount typeAcc) {
        this(typeAcc.type);
    }
}
