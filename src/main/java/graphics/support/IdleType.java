/*
 * Memberless abstract type; it serves only as a supertype.
 */
package graphics.support;

public abstract class IdleType {
}
