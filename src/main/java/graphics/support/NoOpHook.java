/*
 * Static hook whose empty body makes every call do nothing.
 */
package graphics.support;

public abstract class NoOpHook {
    public static void noOp() {
    }
}
