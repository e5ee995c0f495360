/*
 * Maps a document kind between a numeric code, a string key and Enums.Docs, with a localized
 * label. Codes 1 to 7 map one-to-one to PURCHASE, SALE, MOVEMENT, RETURN_SALE, RETURN_PURCHASE,
 * CHANGE and COST_PRICE. Codes 61, 62 and 63 are CHANGE sub-kinds (inventory, in, out) that share
 * the CHANGE enum but have their own keys and labels. The enum form can express only the generic
 * CHANGE (code 6), so the copy and no-argument constructors, which go through the enum, never
 * produce a sub-kind. Instances sort by code, and many getters are aliases of the four fields.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeDoc implements Serializable, Comparable<TypeDoc> {
    private Enums.Docs type;
    private String displayName;
    /**
     * For the int and enum constructors this is one of the table's keys or empty; the string
     * constructor stores whatever it was given.
     */
    private String key;
    /**
     * Holds 1 to 7 for the main kinds, 61 to 63 for CHANGE sub-kinds, 0 for NONE, or an unmatched
     * value passed to the int constructor.
     */
    private int code;

    /**
     * Gives NONE with code 0 and an empty key and label.
     */
    public TypeDoc() {
        this(Enums.Docs.NONE);
    }

    /**
     * Orders by code alone, so the CHANGE sub-kinds 61 to 63 sort after COST_PRICE (7), and NONE
     * from the string or enum constructor (0) sorts first.
     */
    @Override
    public int compareTo(TypeDoc other) {
        return Integer.compare(this.code, other.code);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Enums.Docs getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public int getCode() {
        return code;
    }

    /**
     * This and the next seven getters all return the same type field as getType; a sub-kind such
     * as code 62 reports CHANGE here, so only the code or key tells sub-kinds apart.
     */
    public Enums.Docs getEnum() {
        return type;
    }

    public Enums.Docs getDocsValue() {
        return type;
    }

    public Enums.Docs getKind() {
        return type;
    }

    public Enums.Docs getValue() {
        return type;
    }

    public Enums.Docs getDoc() {
        return type;
    }

    public Enums.Docs getCategory() {
        return type;
    }

    public Enums.Docs getAction() {
        return type;
    }

    public Enums.Docs getOperation() {
        return type;
    }

    /**
     * getName and getTitle return the same label as getDisplayName.
     */
    public String getName() {
        return displayName;
    }

    public String getTitle() {
        return displayName;
    }

    /**
     * getTypeCode and getTypeName return the string key, not the numeric code; use getCode or
     * getIndex for the number.
     */
    public String getTypeCode() {
        return key;
    }

    public String getTypeName() {
        return key;
    }

    /**
     * Returns the numeric code, same as getCode.
     */
    public int getIndex() {
        return code;
    }

    /**
     * An unmatched code is kept: new TypeDoc(8) has code 8, type NONE and an empty key and label.
     * Code 6 gives the generic CHANGE with key "changes" and the lbl_inventory label, while 61
     * gives key "inventory" and lbl_inventory2.
     */
    public TypeDoc(int code) {
        this.code = code;
        switch (code) {
            case 1:
                type = Enums.Docs.PURCHASE;
                this.displayName = App.getAppResources().getString(R.string.lbl_purchase);
                key = "purchases";
                break;
            case 2:
                type = Enums.Docs.SALE;
                this.displayName = App.getAppResources().getString(R.string.lbl_sale);
                key = "sales";
                break;
            case 3:
                type = Enums.Docs.MOVEMENT;
                this.displayName = App.getAppResources().getString(R.string.lbl_movement);
                key = "movements";
                break;
            case 4:
                type = Enums.Docs.RETURN_SALE;
                this.displayName = App.getAppResources().getString(R.string.lbl_return_sale);
                key = "return_sales";
                break;
            case 5:
                type = Enums.Docs.RETURN_PURCHASE;
                this.displayName = App.getAppResources().getString(R.string.lbl_return_purchase);
                key = "return_purchases";
                break;
            case 6:
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_inventory);
                key = "changes";
                break;
            case 61:
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_inventory2);
                this.key = "inventory";
                break;
            case 62:
                this.type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_in_change);
                this.key = "in";
                break;
            case 63:
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_out_change);
                this.key = "out";
                break;
            case 7:
                type = Enums.Docs.COST_PRICE;
                this.displayName = App.getAppResources().getString(R.string.lbl_price_cost);
                key = "cost_price";
                break;
            default:
                type = Enums.Docs.NONE;
                this.displayName = "";
                this.key = "";
        }
    }

    /**
     * The key is stored as given, so each sub-kind accepts two spellings with the same code but
     * keeps a different key: "changes_in" and "in" both give code 62 and keep their own key, while
     * new TypeDoc(62) uses "in". Matching is exact and case-sensitive. Unmatched keys give NONE
     * with code 0 but keep the raw key, and null throws NullPointerException.
     */
    public TypeDoc(String v) {
        this.key = v;
        switch (v) {
            case "purchases":
                type = Enums.Docs.PURCHASE;
                this.displayName = App.getAppResources().getString(R.string.lbl_purchase);
                code = 1;
                break;
            case "sales":
                type = Enums.Docs.SALE;
                this.displayName = App.getAppResources().getString(R.string.lbl_sale);
                code = 2;
                break;
            case "movements":
                type = Enums.Docs.MOVEMENT;
                this.displayName = App.getAppResources().getString(R.string.lbl_movement);
                code = 3;
                break;
            case "return_sales":
                type = Enums.Docs.RETURN_SALE;
                this.displayName = App.getAppResources().getString(R.string.lbl_return_sale);
                code = 4;
                break;
            case "return_purchases":
                type = Enums.Docs.RETURN_PURCHASE;
                this.displayName = App.getAppResources().getString(R.string.lbl_return_purchase);
                code = 5;
                break;
            case "changes":
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_inventory);
                code = 6;
                break;
            case "inventory":
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_inventory2);
                code = 61;
                break;
            case "changes_inventory":
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_inventory2);
                code = 61;
                break;
            case "in":
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_in_change);
                code = 62;
                break;
            case "changes_in":
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_in_change);
                code = 62;
                break;
            case "out":
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_out_change);
                code = 63;
                break;
            case "changes_out":
                type = Enums.Docs.CHANGE;
                this.displayName = App.getAppResources().getString(R.string.lbl_out_change);
                code = 63;
                break;
            case "cost_price":
                type = Enums.Docs.COST_PRICE;
                this.displayName = App.getAppResources().getString(R.string.lbl_price_cost);
                code = 7;
                break;
            default:
                type = Enums.Docs.NONE;
                this.displayName = "";
                code = 0;
        }
    }

    /**
     * This is the reverse table with one entry per listed enum value; CHANGE always maps to code 6
     * and key "changes", never to a sub-kind. A null argument throws NullPointerException.
     */
    public TypeDoc(Enums.Docs type) {
        switch (type) {
            case PURCHASE:
                this.type = Enums.Docs.PURCHASE;
                this.key = "purchases";
                this.displayName = App.getAppResources().getString(R.string.lbl_purchase);
                this.code = 1;
                break;
            case SALE:
                this.type = Enums.Docs.SALE;
                this.key = "sales";
                this.displayName = App.getAppResources().getString(R.string.lbl_sale);
                this.code = 2;
                break;
            case MOVEMENT:
                this.type = Enums.Docs.MOVEMENT;
                this.key = "movements";
                this.displayName = App.getAppResources().getString(R.string.lbl_movement);
                this.code = 3;
                break;
            case RETURN_SALE:
                this.type = Enums.Docs.RETURN_SALE;
                this.key = "return_sales";
                this.displayName = App.getAppResources().getString(R.string.lbl_return_sale);
                this.code = 4;
                break;
            case RETURN_PURCHASE:
                this.type = Enums.Docs.RETURN_PURCHASE;
                this.key = "return_purchases";
                this.displayName = App.getAppResources().getString(R.string.lbl_return_purchase);
                this.code = 5;
                break;
            case CHANGE:
                this.type = Enums.Docs.CHANGE;
                this.key = "changes";
                this.displayName = App.getAppResources().getString(R.string.lbl_inventory);
                this.code = 6;
                break;
            case COST_PRICE:
                this.type = Enums.Docs.COST_PRICE;
                this.key = "cost_price";
                this.displayName = App.getAppResources().getString(R.string.lbl_price_cost);
                this.code = 7;
                break;
            case NONE:
                this.type = Enums.Docs.NONE;
                this.key = "";
                this.displayName = "";
                this.code = 0;
                break;
        }
    }

    /**
     * Rebuilds from the enum, so a sub-kind collapses to the generic kind: copying new TypeDoc(62)
     * gives code 6, key "changes" and the lbl_inventory label, and copying new TypeDoc(8) gives
     * code 0.
     */
    public TypeDoc(TypeDoc typeDoc) {
        this(typeDoc.type);
    }
}
