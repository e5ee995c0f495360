/*
 * Describes a product kind (inventory, service, set or group) with a key, a localized title and a
 * rank, built from a key string, a rank number, an enum or another instance. Any string or rank
 * that matches none of the listed kinds becomes INVENTORY with rank 0, which makes INVENTORY both
 * the default and the first item when sorted. getType, getValue, getKind and getEnum all go
 * through getProduct.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

public class TypeProduct implements Serializable, Comparable<TypeProduct> {

    /**
     * Enum value returned by getProduct and by each alias getter.
     */
    private Enums.Products product;
    private String key;
    private String title;
    /**
     * Sort order: 0 for inventory, 1 for service, 2 for set, 3 for group.
     */
    private int rank;

    /**
     * The no-argument form is inventory, built through the enum constructor.
     */
    public TypeProduct() {
        this(Enums.Products.INVENTORY);
    }

    /**
     * Compares ranks, so sorted lists read inventory, service, set, group.
     */
    @Override
    public int compareTo(TypeProduct other) {

        return (this.rank > other.rank) ? 1 : ((this.rank < other.rank) ? -1 : 0); // по рейтингу
    }

    public String getTitle() {
        return title;
    }


    public Enums.Products getProduct() {
        return product;
    }


    public String getKey() {
        return key;
    }

    public Enums.Products getType() {
        return getProduct();
    }

    public Enums.Products getValue() {
        return getProduct();
    }

    public Enums.Products getKind() {
        return getProduct();
    }

    public Enums.Products getEnum() {
        return getProduct();
    }

    /**
     * "inventory" has no case of its own and reaches INVENTORY through the default branch, as does
     * any other unknown key; a null key throws NullPointerException.
     */
    public TypeProduct(String key) {

        switch (key) {
            case "service":
                this.product = Enums.Products.SERVICE;
                this.key = "service";
                this.title = App.getAppResources().getString(R.string.lbl_product_service);
                this.rank = 1;
                break;

            case "set":
                this.product = Enums.Products.SET;
                this.key = "set";
                this.title = App.getAppResources().getString(R.string.lbl_product_set);
                this.rank = 2;
                break;

            case "group":
                this.product = Enums.Products.GROUP;
                this.key = "group";
                this.title = App.getAppResources().getString(R.string.lbl_product_group);
                this.rank = 3;
                break;

            default:
                this.product = Enums.Products.INVENTORY;
                this.key = "inventory";
                this.title = App.getAppResources().getString(R.string.lbl_product_inventory);
                this.rank = 0;
                break;
        }
    }

    /**
     * rank is set first, but the default branch resets it to 0, so new TypeProduct(9) ends up
     * exactly like new TypeProduct(0).
     */
    public TypeProduct(int rank) {

        this.rank = rank;

        switch (rank) {
            case 1:
                this.product = Enums.Products.SERVICE;
                this.key = "service";
                this.title = App.getAppResources().getString(R.string.lbl_product_service);
                break;

            case 2:
                this.product = Enums.Products.SET;
                this.key = "set";
                this.title = App.getAppResources().getString(R.string.lbl_product_set);
                break;

            case 3:
                this.product = Enums.Products.GROUP;
                this.key = "group";
                this.title = App.getAppResources().getString(R.string.lbl_product_group);
                break;

            default:
                this.product = Enums.Products.INVENTORY;
                this.key = "inventory";
                this.title = App.getAppResources().getString(R.string.lbl_product_inventory);
                this.rank = 0;
                break;
        }
    }

    /**
     * Covers all four kinds explicitly with no default branch; the ranks match those of the int
     * constructor.
     */
    public TypeProduct(Enums.Products product) {

        switch (product) {
            case INVENTORY:
                this.product = Enums.Products.INVENTORY;
                this.key = "inventory";
                this.title = App.getAppResources().getString(R.string.lbl_product_inventory);
                this.rank = 0;
                break;

            case SERVICE:
                this.product = Enums.Products.SERVICE;
                this.key = "service";
                this.title = App.getAppResources().getString(R.string.lbl_product_service);
                this.rank = 1;
                break;

            case SET:
                this.product = Enums.Products.SET;
                this.key = "set";
                this.title = App.getAppResources().getString(R.string.lbl_product_set);
                this.rank = 2;
                break;

            case GROUP:
                this.product = Enums.Products.GROUP;
                this.key = "group";
                this.title = App.getAppResources().getString(R.string.lbl_product_group);
                this.rank = 3;
                break;
        }
    }

    /**
     * Rebuilds from the other instance's enum, re-reading the title from resources.
     */
    public TypeProduct(TypeProduct typeProduct) {
        this(typeProduct.product);
    }
}
