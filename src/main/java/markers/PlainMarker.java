/*
 * Memberless abstract class, usable only as a supertype.
 */
package markers;

public abstract class PlainMarker {
}
