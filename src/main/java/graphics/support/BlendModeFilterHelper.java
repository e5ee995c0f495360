/*
 * Builds a color filter that blends the given ARGB color int using the given BlendMode.
 */
package graphics.support;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class BlendModeFilterHelper {
    public static BlendModeColorFilter createColorFilter(int i, BlendMode blendMode) {
        return new BlendModeColorFilter(i, blendMode);
    }
}
