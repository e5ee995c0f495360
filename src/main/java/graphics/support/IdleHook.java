/*
 * Static method with an empty body; calling it has no effect.
 */
package graphics.support;

public abstract class IdleHook {
    public static void noOp() {
    }
}
