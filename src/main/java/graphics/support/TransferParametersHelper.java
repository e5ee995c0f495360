/*
 * Passes the seven transfer-function coefficients, in constructor order, into a new
 * ColorSpace.Rgb.TransferParameters.
 */
package graphics.support;

import android.graphics.ColorSpace;

public abstract class TransferParametersHelper {
    public static ColorSpace.Rgb.TransferParameters createTransferParameters(double d, double d2, double d3, double d4, double d5, double d6, double d7) {
        return new ColorSpace.Rgb.TransferParameters(d, d2, d3, d4, d5, d6, d7);
    }
}
