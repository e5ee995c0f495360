/*
 * Base for scanner activities, holding the RemoteView, a one-stream beep sound, the vibrator and a
 * preferences key taken from ARG.data. onCreate makes the window fullscreen, prepares sound and
 * vibration, reads the key from saved state or extras, and clears any value stored under it, so
 * subclasses later write fresh results through saveData. Lifecycle callbacks are forwarded to
 * scanView once a subclass has assigned it, and onDestroy releases both the view and the sound
 * pool. Helper methods wire the OK, flash and help views only when the layout contains them.
 */
package com.mellelor.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.huawei.hms.hmsscankit.RemoteView;

public abstract class ActHmsScan extends ActBase {
	protected SoundPool soundPool;
	protected int soundId;
	private Vibrator vibrator;
	/**
	 * Set in onCreate from ARG.data and used by both saveData and clearSavedData.
	 */
	private String dataKey = "";

	protected RemoteView scanView;

	protected void clearSavedData() {
		SharedPreferences prefs = App.getPreferences();
		// When preferences are unavailable nothing is removed and no error is raised.
		if (prefs != null)
			prefs.edit().remove(dataKey).apply();
	}

	protected boolean hasVibratePermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
	}

	protected void saveData(@SuppressWarnings("SameParameterValue") String data) {
		SharedPreferences prefs = App.getPreferences();
		if (prefs != null)
			prefs.edit().putString(dataKey, data).apply();
	}

	protected void setupOkButton() {
		ImageButton button = findViewById(R.id.btn_ok);
		if (button != null) {
			button.setOnClickListener(view -> onOkClicked(view));
		}
	}

	private void onOkClicked(View view) {
		finish();
	}

	protected void setupHelpText() {
		TextView textView = findViewById(R.id.tv_help);
		if (textView != null) {
			textView.setVisibility(View.VISIBLE);
		}
	}

	protected void setupLightButton() {
		ImageButton button = findViewById(R.id.btn_light);
		if (button != null) {
			// The flash button is hidden on devices without a camera flash.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				button.setOnClickListener(view -> onLightClicked(view));
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	private void onLightClicked(View view) {
		if (view instanceof ImageButton) {
			ImageButton button = (ImageButton) view;
			// Both branches toggle the light; only the icon depends on the status read before the
			// toggle.
			if (scanView.getLightStatus()) {
				scanView.switchLight();
				button.setImageResource(R.drawable.vector_ic_flash_on_black_24dp);
			} else {
				scanView.switchLight();
				button.setImageResource(R.drawable.vector_ic_flash_off_black_24dp);
			}
		}
	}

	protected void playBeepAndVibrate() {
		// Phone Vibration Request
		if (hasVibratePermission())
			vibrator.vibrate(100);
		// Sound is on by default and stays on if preferences are missing; only scan_sound set to
		// false silences it.
		boolean sound = true;
		SharedPreferences prefs = App.getPreferences();
		if (prefs != null)
			sound = prefs.getBoolean("scan_sound", true);
		if (sound)
			soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags and the no-title feature are requested before super.onCreate, because
		// requestWindowFeature must come before any content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		AudioAttributes attr = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_ALARM).setUsage(AudioAttributes.USAGE_ALARM).build();
		// With one stream, a new beep replaces a playing one; the sample loads asynchronously, so
		// a play before loading ends makes no sound.
		soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attr).build();
		soundId = soundPool.load(getApplicationContext(), R.raw.beep, 0);

		Bundle args = null;
		if (savedInstanceState != null)
			args = savedInstanceState;
		else
			args = getIntent().getExtras();
		if (args != null) {
			dataKey = args.getString("ARG.data", "");
		}

		// Runs on every creation, including recreation, so an earlier scan's value is never read
		// back as a new result.
		clearSavedData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (scanView != null) {
			scanView.onDestroy();
		}
		if (soundPool != null) {
			soundPool.release();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scanView != null) {
			scanView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (scanView != null) {
			scanView.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the key lets a recreated activity keep writing to the same preference.
		outState.putString("ARG.data", dataKey);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (scanView != null) {
			scanView.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (scanView != null) {
			scanView.onStop();
		}
	}
}
