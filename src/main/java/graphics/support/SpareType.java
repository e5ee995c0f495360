/*
 * Abstract class declaring no members, only extendable.
 */
package graphics.support;

public abstract class SpareType {
}
