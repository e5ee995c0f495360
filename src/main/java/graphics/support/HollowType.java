/*
 * Empty abstract type; it declares nothing and can only be extended.
 */
package graphics.support;

public abstract class HollowType {
}
