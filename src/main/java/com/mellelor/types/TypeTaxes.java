/*
 * Keeps the tax mode, included in or excluded from price, as an Enums.TaxesType and its lowercase
 * name. Anything not recognised as exclude falls back to include.
 */
package com.mellelor.types;

import java.io.Serializable;

public class TypeTaxes implements Serializable {
    private Enums.TaxesType type;
    private String name;

    /**
     * Only the exact string "exclude" selects EXCLUDE; "Exclude" or "" give INCLUDE. A null string
     * throws NullPointerException.
     */
    public TypeTaxes(String type){
        if(type.equals("exclude")){
            this.type = Enums.TaxesType.EXCLUDE;
            this.name = "exclude";
        }else{
            this.type=Enums.TaxesType.INCLUDE;
            this.name = "include";
        }
    }

    public Enums.TaxesType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return name;
    }

    /**
     * A null argument is not EXCLUDE, so it gives INCLUDE.
     */
    public TypeTaxes(Enums.TaxesType type){
        if(type == Enums.TaxesType.EXCLUDE){
            this.type = Enums.TaxesType.EXCLUDE;
            this.name = "exclude";
        }
        else {
            this.type = Enums.TaxesType.INCLUDE;
            this.name = "include";
        }
    }

    /**
     * Copies both fields through the getters without checking them again.
     */
    public TypeTaxes(TypeTaxes taxes){
        this.type = taxes.getType();
        this.name = taxes.getName();
    }

}
