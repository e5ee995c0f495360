/*
 * Empty abstract class that can only be subclassed.
 */
package graphics.support;

public abstract class VoidType {
}
