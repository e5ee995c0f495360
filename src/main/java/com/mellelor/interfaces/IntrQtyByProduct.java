/*
 * Looks up a product's quantity; the boxed Double return type allows a null result.
 */
package com.mellelor.interfaces;

import com.mellelor.cstobj.CstObjProduct;

public interface IntrQtyByProduct {
    Double getProductQty(CstObjProduct product);
}
