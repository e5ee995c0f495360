/*
 * Intro screen built on AppIntro that shows four layout slides with vibration set to intensity 30.
 * Pressing done or skip both store intro as false in preferences and close the screen, so the
 * preference records that the intro has been seen.
 */
package com.mellelor.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.fragment.SampleSlide;
import com.github.paolorotolo.appintro.AppIntro;

public class ActIntro extends AppIntro {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addSlide(SampleSlide.newInstance(R.layout.act_intro_1));
		addSlide(SampleSlide.newInstance(R.layout.act_intro_2));
		addSlide(SampleSlide.newInstance(R.layout.act_intro_3));
		addSlide(SampleSlide.newInstance(R.layout.act_intro_4));

		// Turn vibration on and set intensity.
		setVibrate(true);
		setVibrateIntensity(30);
	}

	@Override
	public void onDonePressed(Fragment currentFragment) {
		super.onDonePressed(currentFragment);
		App.getPreferences().edit().putBoolean("intro", false).apply();
		finish();
	}

	@Override
	public void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		App.getPreferences().edit().putBoolean("intro", false).apply();
		finish();
	}

	@Override
	public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
		// Only delegates to the parent, with no extra per-slide behaviour.
		super.onSlideChanged(oldFragment, newFragment);
	}
}
