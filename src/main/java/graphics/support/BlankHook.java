/*
 * Its single static method does nothing when called.
 */
package graphics.support;

public abstract class BlankHook {
    public static void noOp() {
    }
}
