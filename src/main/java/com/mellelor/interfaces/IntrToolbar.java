/*
 * Empty marker interface with no methods; it only tags implementing classes by type.
 */
package com.mellelor.interfaces;

public interface IntrToolbar {
}
