/*
 * Animates a progress bar and an optional text view together from 0 up to a target value over a
 * set duration. On each animation frame, both are set from the same fraction of that value.
 */
package com.mellelor.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellelor.utils.UtilsConverter;

/**
 * Анимация: the bar's progress and the sum shown in the text view grow from 0 to the value.
 */
public class ProgressBarValueAnimation extends Animation {

    private final ProgressBar progressBar;
    private final TextView valueView;
    private final int decimals;
    private final double value;

    public ProgressBarValueAnimation(ProgressBar progressBar, TextView valueView, int decimals, double value, long duration) {
        this.progressBar = progressBar;
        this.valueView = valueView;
        this.decimals = decimals;
        this.value = value;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // With value 250 and interpolatedTime 0.4, the bar gets progress 100 and the text shows
        // 100 formatted to decimals places. Progress is rounded to an int, while the text keeps
        // the fraction.
        double current = value * interpolatedTime;
        progressBar.setProgress((int) Math.round(current));
        // With a null text view, only the bar moves.
        if (valueView != null) valueView.setText(UtilsConverter.formatCurrencyDigits(current, decimals));
    }
}
