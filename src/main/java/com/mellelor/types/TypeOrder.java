/*
 * Describes an order direction (debit, credit, movement or none) with a string key, a localized
 * title and a numeric rank used for sorting. The three main constructors are alternate lookups
 * into the same table, keyed by string, by rank or by enum, and the copy constructor goes through
 * the enum one. getOrder, getValue, getKind, getDirection and getType all return the same enum,
 * and getName returns the key.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeOrder implements Serializable, Comparable<TypeOrder> {

    private Enums.Order order;
    private String key;
    private String title;
    /**
     * Sort position: 1 for debit, 2 for credit, 3 for movement, and 0 for NONE, so NONE sorts
     * first.
     */
    private int rank;

    /**
     * The key is stored exactly as passed, even when it matches nothing, so new TypeOrder("foo")
     * keeps key "foo" but has order NONE, an empty title and rank 0.
     */
    public TypeOrder(String key) {

        this.key = key;

        switch (key) {
            case "debit":
                this.order = Enums.Order.DEBIT;
                this.title = App.getAppResources().getString(R.string.lbl_debit);
                this.rank = 1;
                break;

            case "credit":
                this.order = Enums.Order.CREDIT;
                this.title = App.getAppResources().getString(R.string.lbl_credit);
                this.rank = 2;
                break;

            case "order_move":
                this.order = Enums.Order.MOVE;
                this.title = App.getAppResources().getString(R.string.lbl_order_movement);
                this.rank = 3;
                break;

            default:
                this.order = Enums.Order.NONE;
                this.title = "";
                this.rank = 0;
                break;
        }
    }

    /**
     * Likewise the rank is kept as passed, so new TypeOrder(7) yields NONE with an empty key and
     * title but rank 7, which sorts after MOVE.
     */
    public TypeOrder(int rank) {

        this.rank = rank;

        switch (rank) {
            case 1:
                this.order = Enums.Order.DEBIT;
                this.title = App.getAppResources().getString(R.string.lbl_debit);
                this.key = "debit";
                break;

            case 2:
                this.order = Enums.Order.CREDIT;
                this.title = App.getAppResources().getString(R.string.lbl_credit);
                this.key = "credit";
                break;

            case 3:
                this.order = Enums.Order.MOVE;
                this.title = App.getAppResources().getString(R.string.lbl_order_movement);
                this.key = "order_move";
                break;

            default:
                this.order = Enums.Order.NONE;
                this.title = "";
                this.key = "";
                break;
        }
    }

    /**
     * NONE gets an empty title, an empty key and rank 0.
     */
    public TypeOrder(Enums.Order order) {

        switch (order) {
            case NONE:
                this.order = Enums.Order.NONE;
                this.title = "";
                this.key = "";
                this.rank = 0;
                break;

            case DEBIT:
                this.order = Enums.Order.DEBIT;
                this.title = App.getAppResources().getString(R.string.lbl_debit);
                this.key = "debit";
                this.rank = 1;
                break;

            case CREDIT:
                this.order = Enums.Order.CREDIT;
                this.title = App.getAppResources().getString(R.string.lbl_credit);
                this.key = "credit";
                this.rank = 2;
                break;

            case MOVE:
                this.order = Enums.Order.MOVE;
                this.title = App.getAppResources().getString(R.string.lbl_order_movement);
                this.key = "order_move";
                this.rank = 3;
                break;
        }
    }

    /**
     * Rebuilds from the enum, so a copy of TypeOrder("foo") or TypeOrder(7) gets key "" and rank 0
     * rather than the original's key or rank.
     */
    public TypeOrder(TypeOrder typeOrder) {
        this(typeOrder.order);
    }

    @Override
    public int compareTo(TypeOrder other) {

        return (this.rank > other.rank) ? 1 : ((this.rank < other.rank) ? -1 : 0); // по рейтингу
    }

    public String getTitle() {
        return title;
    }


    public Enums.Order getOrder() {
        return order;
    }


    public String getKey() {
        return key;
    }

    public Enums.Order getValue() {
        return order;
    }

    public Enums.Order getKind() {
        return order;
    }

    public Enums.Order getDirection() {
        return order;
    }

    public Enums.Order getType() {
        return order;
    }

    public String getName() {
        return key;
    }
}
