/*
 * Groups the app's fixed choice sets as nested enums inside a class with a private constructor, so
 * it is never instantiated. Several sets begin with NONE as the no-choice value. The constants
 * carry no fields, so anything that stores or sends them by ordinal depends on the order declared
 * here.
 */
package com.mellelor.types;

public final class Enums {
    private Enums() {
    }

    /**
     * Ordinals run from NONE 0 to ALL 6, with ALL after every concrete account kind.
     */
    public enum Accounts {
        NONE,
        CASHBOX,
        WALLET,
        BANK_ACCOUNT,
        BANK_CARD,
        REGISTER,
        ALL
    }

    public enum ChartIndex {
        REV,
        COST,
        PROF,
        AVER
    }

    public enum ChartPeriod {
        DAY,
        WEEK,
        MONTH,
        QUARTER,
        YEAR
    }

    public enum Clients {
        PERSON,
        COMPANY
    }

    public enum Cntrs {
        NONE,
        STORE,
        SUPPLIER,
        CLIENT,
        STAFF,
        ACCOUNT,
        COMPANY
    }

    /**
     * NONE is ordinal 0, so the document kinds start at PURCHASE 1 and end at COST_PRICE 7.
     */
    public enum Docs {
        NONE,
        PURCHASE,
        SALE,
        MOVEMENT,
        CHANGE,
        RETURN_SALE,
        RETURN_PURCHASE,
        COST_PRICE
    }

    public enum ErrorCode {
        PROPERTY_NOT_FOUND,
        CREATE_FALL,
        CANT_READ_RESPONSE,
        USER_IS_FIRED
    }

    public enum Filter {
        CATEGORY,
        STORES,
        STORE,
        REGISTER,
        STAFF,
        SHIFTS_OPEN,
        DIAP_PRICE,
        ORDER,
        DOC,
        DIAP_DATE,
        STATUS,
        AUTHOR,
        SOURCE,
        PRODUCT_TYPE,
        CONTRAGENT,
        ZERO_BALANCE,
        ACCOUNT,
        ORDER_STATE,
        EXP,
        CLIENT,
        SUPPLIER,
        PAYMENT_STATE,
        FISCAL
    }

    public enum LocalAction {
        NONE,
        CREATE,
        EDIT,
        DELETE
    }

    /**
     * ItemsAdapter shows the cash-in icon for DEBIT and the cash-out icon for CREDIT, and none for
     * NONE or MOVE.
     */
    public enum Order {
        NONE,
        DEBIT,
        CREDIT,
        MOVE
    }

    public enum Products {
        INVENTORY,
        SERVICE,
        SET,
        GROUP
    }

    public enum Reports {
        NONE,
        DETAIL,
        DAY,
        WEEK,
        MONTH,
        FINANCE,
        MOVEMENT,
        CNTR,
        SUMMARY,
        STAFF,
        SHIFT_PRODUCT
    }

    public enum Rules {
        SUCCESS,
        FAIL,
        FAIL_USER,
        FAIL_TARIF,
        FAIL_LIMIT,
        /**
         * SUCCESS is ordinal 0, and NOT_SET comes last at 5, after the four failure kinds.
         */
        NOT_SET
    }

    public enum Selects {
        NONE,
        PRODUCT,
        DOC,
        STORE,
        SUPPLIER,
        CLIENT,
        PRODUCT_DOC,
        PRODUCT_KIT,
        FROM,
        TO,
        STAFF,
        ORDER,
        ACCOUNT,
        LOCAL,
        REGISTER,
        SHIFT
    }

    /**
     * The same DEBIT and CREDIT pair as Order, without MOVE, so DEBIT is 1 and CREDIT 2 in both.
     */
    public enum Source {
        NONE,
        DEBIT,
        CREDIT
    }

    public enum Staff {
        NONE,
        OWNER,
        CASHIER,
        MANAGER,
        STOREMAN
    }

    /**
     * ordinal() gives each state's place: NONE 0, NEW 1, WORK 2, END 3, CANCEL 4.
     */
    public enum StateOrders {
        NONE,
        NEW,
        WORK,
        END,
        CANCEL
    }

    /**
     * There is no NONE value, so PAYMENT is ordinal 0.
     */
    public enum StatePayments {
        PAYMENT,
        NO_PAYMENT
    }

    public enum TaxesType {
        INCLUDE,
        EXCLUDE
    }

    public enum WhiteLabel {
        MELLELOR,
        AINUR,
        POSSHOP,
        POSSERVICE,
        DIGITAL_RETAIL_SOLUTION,
        EVA
    }
}
