/*
 * Abstract class with no members, usable only as a supertype.
 */
package graphics.support;

public abstract class BlankType {
}
