/*
 * Stream stage whose sink wrapping is picked by the selector m, fixed when the stage is built; R
 * hands each downstream o2 to the wrapper that m selects.
 */
package j$.util.stream;

final class y_2 extends A_2 {
    public final int m;

    public y_2(b_2 b_2Var, int i, int i2) {
        super(b_2Var, i, 1);
        this.m = i2;
    }

    @Override
    final o2 R(int i, o2 o2Var) {
        // Selector 0 returns the downstream unchanged; 1 to 4 each wrap it in their own type, and
        // any other value falls to d0_2.
        switch (this.m) {
            case 0:
                return o2Var;
            case 1:
                return new s_2(this, o2Var, 4);
            case 2:
                return new X_2(1, o2Var);
            case 3:
                return new V_2(this, o2Var, 4);
            case 4:
                return new e0(o2Var);
            default:
                return new d0_2(this, o2Var, 3);
        }
    }
}
