/*
 * Memberless abstract class that can only serve as a base.
 */
package graphics.support;

public abstract class VacantType {
}
