/*
 * Empty abstract class with no members; it can only be subclassed.
 */
package markers;

public abstract class BaseMarker {
}
