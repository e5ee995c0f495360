/*
 * Represents a tax applied to a line or a whole document, built from JSON through a builder and
 * written back with the same keys. The builder's id setter also stores the id as the inherited
 * code. calculate sets amount from a taxable sum and the rate, rounded to hundredths, and toJson
 * writes that amount out.
 */
package com.mellelor.cstobjv4;

import com.mellelor.types.TypeTaxes;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A tax charged on a document line or on a whole document:
 * {_id (tax id), name, rate, tax_type, amount}.
 */
public class V4ProductTax extends V4Parent {

    // tax id (the _id of the tax item)
    private String    id;
    // rate in percent
    private double    rate;
    /**
     * May stay null when built without taxType; toJson then writes "include".
     */
    private TypeTaxes taxType;
    // tax sum
    private double    amount;

    protected V4ProductTax(Builder builder) {
        super(builder);
        this.id      = builder.id;
        this.rate    = builder.rate;
        this.taxType = builder.taxType;
        this.amount  = builder.amount;
    }

    public String getId() {
        return id;
    }

    public double getRate() {
        return rate;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    // the tax of a sum that does not hold the tax (included taxes are taken out of the sum before)
    public void calculate(Double sum) {
        // Computes sum × rate / 100, rounded to two decimals. For example, sum 10.05 at rate 7
        // gives 70.35, which Math.round makes 70, so the amount is 0.70. A null sum gives 0.
        this.amount = Math.round((sum == null ? 0.0 : sum) * rate) / 100.0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", id);
            json.put("name", getName());
            json.put("rate", rate);
            // A null type is written as "include", the same default fromJson uses when tax_type is
            // missing.
            json.put("tax_type", taxType != null ? taxType.getName() : "include");
            json.put("amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public V4ProductTax clone() {
        try {
            // The checked CloneNotSupportedException becomes an AssertionError, so clone()
            // declares no exception.
            return (V4ProductTax) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static final class Companion {
        private Companion() { }

        public static Builder builder() {
            return new Builder();
        }

        public static V4ProductTax fromJson(JSONObject json) {
            // Each missing key falls back to a default: an empty id, rate 0, type "include",
            // amount 0 and an empty name.
            return builder()
                .id(json.optString("_id", ""))
                .rate(json.optDouble("rate", 0.0))
                .taxType(new TypeTaxes(json.optString("tax_type", "include")))
                .amount(json.optDouble("amount", 0.0))
                .name(json.optString("name", ""))
                .build();
        }
    }

    public static class Builder extends V4Parent.Builder<V4ProductTax> {
        private String    id      = "";
        private double    rate    = 0.0;
        /**
         * No type is set by default; fromJson always provides one.
         */
        private TypeTaxes taxType = null;
        private double    amount  = 0.0;

        public Builder id(String id) {
            this.id = (id == null) ? "" : id;
            // The id is also stored as the inherited code, so both hold the same value; null
            // becomes "" for both.
            setCode(this.id);
            return this;
        }

        public Builder rate(double rate) {
            this.rate = rate;
            return this;
        }

        public Builder taxType(TypeTaxes taxType) {
            this.taxType = taxType;
            return this;
        }

        public Builder amount(double amount) {
            this.amount = amount;
            return this;
        }

        public Builder name(String name) {
            setName(name);
            return this;
        }

        @Override
        public V4ProductTax build() {
            return new V4ProductTax(this);
        }
    }
}
