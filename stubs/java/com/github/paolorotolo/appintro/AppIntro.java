// Stand-in for AppIntro's AppIntro (com.github.paolorotolo:appintro 4.x, built on the old support library, which the
// androidx code cannot use): an androidx activity paging the added slides in a ViewPager built in code, with Skip,
// Next and Done buttons; Skip and Done call onSkipPressed/onDonePressed, a page change calls onSlideChanged.
package com.github.paolorotolo.appintro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
	private final List<Fragment> slides = new ArrayList<>();
	private ViewPager pager;
	private Button skipButton, nextButton, doneButton;
	private boolean vibrate;
	private int vibrateIntensity = 20;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pager = new ViewPager(this);
		pager.setId(android.R.id.list); // fixed, so the pager's fragments are found again after recreation
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@NonNull
			@Override
			public Fragment getItem(int position) {
				return slides.get(position);
			}

			@Override
			public int getCount() {
				return slides.size();
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			private int current = pager.getCurrentItem();

			@Override
			public void onPageSelected(int position) {
				Fragment old = current < slides.size() ? slides.get(current) : null;
				current = position;
				updateButtons();
				onSlideChanged(old, slides.get(position));
			}
		});
		skipButton = button("Skip", v -> onSkipPressed(currentSlide()));
		nextButton = button("Next", v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
		doneButton = button("Done", v -> onDonePressed(currentSlide()));
		// Only a button bar sits under the pager here; AppIntro also shows a page indicator of
		// dots, which this stub leaves out.
		LinearLayout bar = new LinearLayout(this);
		bar.addView(skipButton);
		bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
		bar.addView(nextButton);
		bar.addView(doneButton);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(bar);
		setContentView(root);
		updateButtons();
	}

	private Button button(String text, View.OnClickListener action) {
		Button b = new Button(this, null, android.R.attr.borderlessButtonStyle);
		b.setText(text);
		b.setOnClickListener(v -> {
			if (vibrate && checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(vibrateIntensity);
			action.onClick(v);
		});
		return b;
	}

	private Fragment currentSlide() {
		return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
	}

	private void updateButtons() {
		boolean last = pager.getCurrentItem() >= slides.size() - 1;
		skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
		nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
		doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
	}

	public void addSlide(@NonNull Fragment fragment) {
		slides.add(fragment);
		pager.getAdapter().notifyDataSetChanged();
		updateButtons();
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	/** Vibration length in milliseconds on a button press. */
	public void setVibrateIntensity(int intensity) {
		vibrateIntensity = intensity;
	}

	public void onSkipPressed(Fragment currentFragment) {
	}

	public void onDonePressed(Fragment currentFragment) {
	}

	public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
	}
}
