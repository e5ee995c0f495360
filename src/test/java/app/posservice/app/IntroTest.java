/*
 * Checks the first start: the launcher, once its window has focus, starts the intro; three Next
 * taps page through the slides while Done stays hidden; Done then finishes the intro and stores
 * false under the intro preference.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mellelor.App;
import com.mellelor.activity.ActIntro;
import com.mellelor.activity.ActStartAnim;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The intro slides that the sign-in screen shows once: paged with Next, ended with Done. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * Depth-first search of the view tree for a Button showing exactly that text; it returns null
     * when none does, so a missing button fails at the caller.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void firstStartShowsTheSlidesUntilDone() {
        ActStartAnim start = Robolectric.buildActivity(ActStartAnim.class).setup().get();
        // The launcher reacts to window focus, which is given here by hand; the wait covers any
        // delay before it starts the intro.
        start.onWindowFocusChanged(true);
        Jobs.await(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent intro = shadowOf(start).getNextStartedActivity();
        assertEquals(ActIntro.class.getName(), intro.getComponent().getClassName());

        ActIntro slides = Robolectric.buildActivity(ActIntro.class, intro).setup().get();
        View root = slides.getWindow().getDecorView();
        // Three Next taps for pages 1 to 3, with Done checked as hidden before each, so Done may
        // appear only on the last slide.
        for (int page = 1; page < 4; page++) {
            assertEquals(View.GONE, button(root, "Done").getVisibility());
            button(root, "Next").performClick();
            ShadowLooper.idleMainLooper();
        }
        button(root, "Done").performClick();
        assertTrue(slides.isFinishing());
        // The default read here is true, so false shows that Done wrote the flag.
        assertFalse(App.getPreferences().getBoolean("intro", true));
    }
}
