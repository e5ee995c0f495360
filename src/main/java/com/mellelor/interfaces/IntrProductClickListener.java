/*
 * Callback fired when a product is clicked, passing a single String.
 */
package com.mellelor.interfaces;

public interface IntrProductClickListener {
    void onProductClick(String text);
}
