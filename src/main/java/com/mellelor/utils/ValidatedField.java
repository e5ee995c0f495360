/*
 * Implemented by fields that can supply the FieldsValidator that checks them.
 */
package com.mellelor.utils;

public interface ValidatedField {

    FieldsValidator getFieldsValidator();

}
