/*
 * Describes one list filter as a serializable value: the constructor takes an Enums.Filter, keeps
 * it, and fills in a localized display title from the app resources and a string key, while the
 * three getters all return that same enum. Titles are resolved once at construction through
 * App.getAppResources(), so the app resources must be reachable whenever an instance is built, and
 * a serialized instance carries the title text in whatever language was active at that moment.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeFilter implements Serializable {


    /**
     * The enum this filter stands for; getFilter, getType and getKind all return this one field.
     */
    private Enums.Filter filter;
    /**
     * Localized label read from string resources when the object is built; it is not refreshed
     * afterwards.
     */
    private String title;
    /**
     * Identifier string for the filter; for most values it is the enum name in lower case, but
     * several cases use a different spelling, as the switch below shows.
     */
    private String key;

    /**
     * Every case sets the same three fields in the same pattern, so adding a filter means adding
     * one case with its enum value, its title resource and its key.
     */
    public TypeFilter(Enums.Filter filter) {

        switch (filter) {
            // CATEGORY takes its title from the dtl_categories resource rather than a filter_name_
            // one, while its key stays "category".
            case CATEGORY:
                this.filter = Enums.Filter.CATEGORY;
                this.title = App.getAppResources().getString(R.string.dtl_categories);
                this.key = "category";
                break;

            case STORES:
                this.filter = Enums.Filter.STORES;
                this.title = App.getAppResources().getString(R.string.filter_name_stores);
                this.key = "stores";
                break;

            case DIAP_PRICE:
                this.filter = Enums.Filter.DIAP_PRICE;
                this.title = App.getAppResources().getString(R.string.filter_name_price);
                this.key = "diap_price";
                break;

            case DIAP_DATE:
                this.filter = Enums.Filter.DIAP_DATE;
                this.title = App.getAppResources().getString(R.string.filter_name_date);
                this.key = "diap_date";
                break;

            // The key for ORDER is "type_order" rather than "order", and DOC below likewise gets
            // "type_doc".
            case ORDER:
                this.filter = Enums.Filter.ORDER;
                this.title = App.getAppResources().getString(R.string.filter_name_order_type);
                this.key = "type_order";
                break;

            case DOC:
                this.filter = Enums.Filter.DOC;
                this.title = App.getAppResources().getString(R.string.filter_name_doc_type);
                this.key = "type_doc";
                break;

            case STATUS:
                this.filter = Enums.Filter.STATUS;
                this.title = App.getAppResources().getString(R.string.filter_name_status);
                this.key = "status";
                break;

            case FISCAL:
                this.filter = Enums.Filter.FISCAL;
                this.title = App.getAppResources().getString(R.string.filter_name_fiscal);
                this.key = "fiscal";
                break;

            case AUTHOR:
                this.filter = Enums.Filter.AUTHOR;
                this.title = App.getAppResources().getString(R.string.filter_name_author);
                this.key = "author";
                break;

            case SOURCE:
                this.filter = Enums.Filter.SOURCE;
                this.title = App.getAppResources().getString(R.string.filter_name_source);
                this.key = "source";
                break;

            case PRODUCT_TYPE:
                this.filter = Enums.Filter.PRODUCT_TYPE;
                this.title = App.getAppResources().getString(R.string.filter_name_product_type);
                this.key = "product_type";
                break;

            case CONTRAGENT:
                this.filter = Enums.Filter.CONTRAGENT;
                this.title = App.getAppResources().getString(R.string.filter_name_contragent);
                this.key = "contragent";
                break;

            case ZERO_BALANCE:
                this.filter = Enums.Filter.ZERO_BALANCE;
                this.title = App.getAppResources().getString(R.string.filter_name_zero_balance);
                this.key = "zero_balance";
                break;

            // ACCOUNT maps to the plural key "accounts"; STORES above and STORE below are separate
            // filters with the keys "stores" and "store".
            case ACCOUNT:
                this.filter = Enums.Filter.ACCOUNT;
                this.title = App.getAppResources().getString(R.string.filter_name_accounts);
                this.key = "accounts";
                break;

            case ORDER_STATE:
                this.filter = Enums.Filter.ORDER_STATE;
                this.title = App.getAppResources().getString(R.string.filter_name_order_state);
                this.key = "order_state";
                break;

            // EXP is spelled out in full as the key "expiration".
            case EXP:
                this.filter = Enums.Filter.EXP;
                this.title = App.getAppResources().getString(R.string.filter_name_exp);
                this.key = "expiration";
                break;

            case STORE:
                this.filter = Enums.Filter.STORE;
                this.title = App.getAppResources().getString(R.string.filter_name_store);
                this.key = "store";
                break;

            case REGISTER:
                this.filter = Enums.Filter.REGISTER;
                this.title = App.getAppResources().getString(R.string.filter_name_register);
                this.key = "register";
                break;

            case STAFF:
                this.filter = Enums.Filter.STAFF;
                this.title = App.getAppResources().getString(R.string.filter_name_staff);
                this.key = "staff";
                break;

            case SHIFTS_OPEN:
                this.filter = Enums.Filter.SHIFTS_OPEN;
                this.title = App.getAppResources().getString(R.string.filter_name_shifts_open);
                this.key = "shifts_open";
                break;

            case CLIENT:
                this.filter = Enums.Filter.CLIENT;
                this.title = App.getAppResources().getString(R.string.filter_name_client);
                this.key = "client";
                break;

            case SUPPLIER:
                this.filter = Enums.Filter.SUPPLIER;
                this.title = App.getAppResources().getString(R.string.filter_name_supplier);
                this.key = "supplier";
                break;

            // PAYMENT_STATE uses the shorter key "payment", unlike ORDER_STATE, which keeps
            // "order_state".
            case PAYMENT_STATE:
                this.filter = Enums.Filter.PAYMENT_STATE;
                this.title = App.getAppResources().getString(R.string.filter_name_payment_state);
                this.key = "payment";
                break;
        }
    }

    /**
     * getFilter, getType and getKind are interchangeable; each returns the enum given to the
     * constructor.
     */
    public Enums.Filter getFilter() {
        return filter;
    }

    public Enums.Filter getType() {
        return filter;
    }

    public Enums.Filter getKind() {
        return filter;
    }
}
