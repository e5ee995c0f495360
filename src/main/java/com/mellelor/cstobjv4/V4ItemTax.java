/*
 * Represents one tax from the company tax list and maps it to and from JSON through a builder. The
 * server _id is stored through the inherited code field, and the user's own tax code is kept
 * separately in taxCode. Companion.fromJson is the single parser, and both PARSER and JSON_PARSER
 * delegate to it.
 */
package com.mellelor.cstobjv4;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A tax of the company's tax list: {_id, name, rate, code, deleted}.
 * The server id is kept as the code of V4Parent; the tax code typed by the user is taxCode.
 */
public class V4ItemTax extends V4Parent {

    public interface Parser { V4Parent fromJson(JSONObject json); }

    public interface JsonParser { V4Parent fromJSON(JSONObject json); }

    /**
     * Both constants wrap the same Companion.fromJson, so the two interfaces give identical
     * results.
     */
    public static final Parser PARSER = json -> Companion.fromJson(json);

    public static final JsonParser JSON_PARSER = json -> Companion.fromJson(json);

    // rate in percent
    private double rate;

    // tax code given by the user
    private String taxCode;

    protected V4ItemTax(Builder builder) {
        super(builder);
        this.rate    = builder.rate;
        this.taxCode = builder.taxCode;
    }

    /**
     * The id is not a field of its own; it is read from the inherited code set from _id.
     */
    public String getId() {
        return getCode();
    }

    public String getTitle() {
        return getName();
    }

    public double getRate() {
        return rate;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        // Null becomes "", so toJson never writes a null code.
        this.taxCode = (taxCode == null) ? "" : taxCode;
    }

    /**
     * Writes name, rate and code only; the _id and the deleted flag are not included.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
            json.put("rate", rate);
            json.put("code", taxCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public V4ItemTax clone() {
        try {
            // The checked CloneNotSupportedException is rethrown as an AssertionError, so callers
            // need no try block.
            return (V4ItemTax) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static final class Companion {
        private Companion() { }

        public static Builder builder() {
            return new Builder();
        }

        public static V4ItemTax fromJson(JSONObject json) {
            Builder builder = builder()
                .rate(json.optDouble("rate", 0.0))
                .taxCode(json.isNull("code") ? "" : json.optString("code", ""))
                .name(json.optString("name", ""));
            // The _id is stored as the inherited code, which is what getId returns.
            builder.setCode(json.optString("_id", ""));
            builder.setDeleted(json.optBoolean("deleted", false));
            return builder.build();
        }
    }

    public static class Builder extends V4Parent.Builder<V4ItemTax> {
        private double rate    = 0.0;
        /**
         * Defaults give rate 0 and an empty code when the builder setters are not called.
         */
        private String taxCode = "";

        public Builder rate(double rate) {
            this.rate = rate;
            return this;
        }

        public Builder taxCode(String taxCode) {
            this.taxCode = (taxCode == null) ? "" : taxCode;
            return this;
        }

        public Builder name(String name) {
            setName(name);
            return this;
        }

        @Override
        public V4ItemTax build() {
            return new V4ItemTax(this);
        }
    }
}
