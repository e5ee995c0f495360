/*
 * Creates a ViewTranslationRequest builder for the view with the given AutofillId and virtual
 * child id j.
 */
package view.translation;

import android.view.autofill.AutofillId;
import android.view.translation.ViewTranslationRequest;

public abstract class ViewTranslationHelper {
    public static ViewTranslationRequest.Builder createBuilder(AutofillId autofillId, long j) {
        return new ViewTranslationRequest.Builder(autofillId, j);
    }
}
