package com.mellelor.cstobjv4;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;

/*
 * A variant ("modification") of a product: the values of its properties (e.g. size: L, colour: red),
 * its own code, barcode and article, and its starting stock per store.
 */
public class V4ProductModify extends V4Parent {

    private String barcode;
    // article (sku)
    private String sku;
    private String unit;
    // property name -> value
    private LinkedHashMap<String, String> properties = new LinkedHashMap<>();
    // store id -> starting stock
    private HashMap<String, BigDecimal>   stock      = new HashMap<>();
    // total starting stock of all stores
    private BigDecimal                    quantity   = BigDecimal.ZERO;

    protected V4ProductModify(Builder builder) {
        super(builder);
        this.barcode = builder.barcode;
        this.sku     = builder.sku;
        this.unit    = builder.unit;
    }

    public String getTitle() {
        return getName();
    }

    // the name made of the property values, e.g. "L / red"
    public String composeName() {
        return String.join(" / ", properties.values());
    }

    public String getProductCode() {
        return composeName();
    }

    public String getBarcode() {
        return barcode;
    }

    public String getSku() {
        return sku;
    }

    public String getArticle() {
        return sku;
    }

    public String getUnit() {
        return unit;
    }

    // raw, as its callers walk it with raw Map.Entry
    @SuppressWarnings("rawtypes")
    public LinkedHashMap getProperties() {
        return properties;
    }

    public BigDecimal getStock(String storeId) {
        BigDecimal qty = stock.get(storeId);
        return (qty == null) ? BigDecimal.ZERO : qty;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getStartQty() {
        return quantity;
    }

    public void setBarcode(String barcode) {
        this.barcode = (barcode == null) ? "" : barcode;
    }

    public void setSku(String sku) {
        this.sku = (sku == null) ? "" : sku;
    }

    public void setArticle(String article) {
        setSku(article);
    }

    public void setUnit(String unit) {
        this.unit = (unit == null) ? "" : unit;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setStock(String storeId, BigDecimal qty) {
        stock.put(storeId, qty);
    }

    // takes the edited stocks into the total quantity
    public void applyChanges() {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal qty : stock.values()) {
            if (qty != null) total = total.add(qty);
        }
        quantity = total;
    }

    public static final class Companion {
        private Companion() { }

        public static Builder builder() {
            return new Builder();
        }
    }

    public static class Builder extends V4Parent.Builder<V4ProductModify> {
        private String barcode = "";
        private String sku     = "";
        private String unit    = "";

        public Builder withCode(String code) {
            setCode(code);
            return this;
        }

        public Builder withUnit(String unit) {
            this.unit = (unit == null) ? "" : unit;
            return this;
        }

        @Override
        public V4ProductModify build() {
            return new V4ProductModify(this);
        }
    }
}
