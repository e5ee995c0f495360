/*
 * Enumerates twelve object kinds, such as products, documents, stores, clients, staff and
 * accounts.
 */
package com.mellelor.cstobj;

public enum CstObjSelect$Type {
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
    ACCOUNT
}
