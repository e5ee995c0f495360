/*
 * Creates a named RGB color space from primaries and white point, using the first operator as the
 * opto-electronic and the second as the electro-optical transfer function, over the range f to f2.
 */
package graphics.support;

import android.graphics.ColorSpace;

import java.util.function.DoubleUnaryOperator;

public abstract class ColorSpaceRgbFactory {
    public static ColorSpace.Rgb createRgbColorSpaceWithOperators(String str, float[] fArr, float[] fArr2, DoubleUnaryOperator doubleUnaryOperator, DoubleUnaryOperator doubleUnaryOperator2, float f, float f2) {
        return new ColorSpace.Rgb(str, fArr, fArr2, doubleUnaryOperator, doubleUnaryOperator2, f, f2);
    }
}
