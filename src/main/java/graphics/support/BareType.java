/*
 * Abstract class with an empty body, extendable but not instantiable.
 */
package graphics.support;

public abstract class BareType {
}
