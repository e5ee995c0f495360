/*
 * Common base for the app's activities. It applies the locale from LocaleManager to the base
 * context, fixes the screen orientation by screen size, and sets the title from the manifest
 * label. It also reports pause and resume to the app's lifecycle tracker; on resume it passes a
 * callback that forwards an intent and context to LibCarrotNotificationManager. Every layout set
 * through setContentView(int) gets a theme-derived background and padding equal to the system bar
 * insets. Fragment and dialog callbacks are empty defaults, and permission results go to
 * permissionChecker when it is set.
 */
package com.mellelor.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.mellelor.App;
import com.mellelor.interfaces.IntrActionFromDlg;
import com.mellelor.interfaces.IntrActionFromFrg;
import com.mellelor.lib.LibCarrotNotificationManager;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.LocaleManager;
import com.mellelor.utils.UtilsPermissionChecker;

import kotlin.Unit;

public abstract class ActBase extends AppCompatActivity implements IntrActionFromFrg, IntrActionFromDlg {

    protected View progressView;
    protected View contentView;

    public UtilsPermissionChecker permissionChecker;

    protected ActBase asActBase() {
        return this;
    }

    /**
     * Hides the soft keyboard using the window token of the content root, and does nothing if that
     * view is missing.
     */
    public void hideKeyboard() {
        View view = findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Small screens are locked to portrait (on API 26 to the current orientation instead);
     * larger screens are locked to the current orientation.
     */
    protected void applyScreenOrientation() {
        // Masking keeps only the size bits. A normal-size phone yields SCREENLAYOUT_SIZE_NORMAL,
        // which is below LARGE, so it is set to portrait.
        int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (layoutSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(Build.VERSION.SDK_INT == 26 ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /**
     * Cross-fades the two views using the system short animation time. Visibility is set at once
     * and again when each animation ends, and nothing happens unless both views are set.
     */
    protected void showProgress(final boolean show) {
        if ((contentView != null) && (progressView != null)) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            contentView.setVisibility(show ? View.GONE : View.VISIBLE);
            contentView.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    contentView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * These empty defaults let a subclass override only the callbacks it uses.
     */
    @Override
    public void onFragmentAction(int action) {

    }

    @Override
    public void onFragmentResult(int requestId, Bundle args) {

    }

    @Override
    public void onDialogResult(int acion, int value, Bundle args) {

    }

    @Override
    public void onDialogAction(int action, Bundle args) {

    }

    @Override
    public void onTypeSelected(int id, TypeSelect type) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for every activity resolve against the context returned by
        // LocaleManager.setLocale.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyScreenOrientation();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Uses the activity's own manifest label when it has one; a missing component leaves the
        // default title.
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            int resId = info.labelRes;

            if (resId != 0) {
                setTitle(resId);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getLifecycleTracker().onActivityPaused(this);
        // Passing zero for both resources disables the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results are forwarded only when permissionChecker is set, and the superclass method is
        // not called.
        if (permissionChecker != null) {
            Log.v(getClass().getSimpleName(), "onRequestPermissionsResult");
            permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        // The tracker is notified before super.onResume. The lambda returns Unit.INSTANCE because
        // it implements a Kotlin function type.
        App.getLifecycleTracker().onActivityResumed(this, (intent, context) -> {

            // check for notifications
            LibCarrotNotificationManager.handleNotification(intent, context);
            return Unit.INSTANCE;
        });

        super.onResume();
    }

    @Override
    public void setContentView(int resId) {
        // Only this int overload sets up insets; layouts passed as a View use the inherited
        // overloads without them.
        super.setContentView(resId);
        setupWindowInsets();
    }

    private void setupWindowInsets() {
        // content 뷰에 WindowInsets 리스너 설정
        View rootView = findViewById(android.R.id.content);

        // 배경색 설정 (테마의 statusBarColor 적용)
        rootView.setBackgroundColor(resolveStatusBarColor());

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> applyInsetPadding(view, windowInsets));
    }

    /**
     * Pads the content root by the system bar insets. For example, a 63 px status bar and a 126 px
     * navigation bar give padding of 0, 63, 0, 126. Returning CONSUMED stops child views from
     * receiving the insets.
     */
    private static WindowInsetsCompat applyInsetPadding(View view, WindowInsetsCompat windowInsets) {
        Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

        // 좌측, 상단, 우측, 하단 패딩 적용
        view.setPadding(
                systemBarInsets.left,
                systemBarInsets.top,
                systemBarInsets.right,
                systemBarInsets.bottom
        );

        return WindowInsetsCompat.CONSUMED;
    }

    // 테마에서 상태 표시줄 색상 동적으로 결정
    private int resolveStatusBarColor() {
        // Only attributes that resolve to a color integer are used. A zero (transparent)
        // statusBarColor falls through to colorPrimaryDark, which is taken even when zero, and
        // white is the last fallback.
        TypedValue typedValue = new TypedValue();
        // 먼저 statusBarColor를 확인한다
        if (getTheme().resolveAttribute(android.R.attr.statusBarColor, typedValue, true)) {
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                if (typedValue.data != 0) {
                    return typedValue.data;
                }
            }
        }

        // 없으면 colorPrimaryDark 사용
        if (getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true)) {
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return typedValue.data;
            }
        }

        // 기본값
        return Color.WHITE;
    }
}
