/*
 * Filter over product types, kept as a raw map set through the constructors or setProductTypes.
 * The shorter constructors default to the PRODUCT_TYPE filter type, a disabled state and an empty
 * map.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.TreeMap;

public class CstObjFilterDProductType extends CstObjFilterParent {

    protected TreeMap productTypes; // Карта для выбора типа товара

    public CstObjFilterDProductType() {
        this(new TreeMap());
    } //Конструктор для первоначальной инициализации

    public TreeMap getProductTypes() {
        return productTypes;
    }

    public void setProductTypes(TreeMap productTypes) {
        this.productTypes = productTypes;
    }

    public CstObjFilterDProductType(TreeMap productTypes) {
        this(new TypeFilter(Enums.Filter.PRODUCT_TYPE), productTypes);
    }

    public CstObjFilterDProductType(TypeFilter filter, TreeMap productTypes) {
        this(filter, Boolean.FALSE, productTypes);
    }

    public CstObjFilterDProductType(TypeFilter filter, Boolean enabled, TreeMap productTypes) {
        super(filter, enabled);
        this.productTypes = productTypes;
    }

    /**
     * The copy shares filter and map references with the source, so edits to the map show in both
     * filters.
     */
    public CstObjFilterDProductType(CstObjFilterDProductType productType) {
        this(productType.filter, productType.enabled, productType.productTypes);
    }
}
