/*
 * An empty serializable class with no fields or methods of its own.
 */
package com.mellelor.cstobj;

import java.io.Serializable;

public class CstObjReport implements Serializable {
}
