/*
 * Creates a named RGB color space from primaries, white point and the given transfer parameters.
 */
package graphics.support;

import android.graphics.ColorSpace;

public abstract class ColorSpaceRgbHelper {
    public static ColorSpace.Rgb createRgbColorSpace(String str, float[] fArr, float[] fArr2, ColorSpace.Rgb.TransferParameters transferParameters) {
        return new ColorSpace.Rgb(str, fArr, fArr2, transferParameters);
    }
}
