/*
 * Shows an incoming support message as a small floating bubble over other apps (when the overlay
 * permission is granted and the user left "show_support_draw_over_notifications" on). Started by
 * LibCarrotNotificationManager with ARG.message (text) and ARG.conversation_id; a new start replaces
 * the text. A tap opens the support chat, a long press just closes the bubble. Stopped when the chat or
 * the app comes to the front (ActStartAnim, ActAlertDialog, DashlyMessaging).
 */
package com.mellelor;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class BubbleService extends Service {

	private WindowManager windowManager;
	private TextView bubble;

	private void removeBubble() {
		if (bubble != null && windowManager != null) {
			windowManager.removeView(bubble);
		}
		bubble = null;
	}

	private void showBubble(String message) {
		if (bubble == null) {
			float density = getResources().getDisplayMetrics().density;
			bubble = new TextView(this);
			bubble.setMaxLines(3);
			bubble.setEllipsize(TextUtils.TruncateAt.END);
			bubble.setMaxWidth((int) (260 * density));
			bubble.setTextColor(0xFFFFFFFF);
			bubble.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
			GradientDrawable background = new GradientDrawable();
			background.setCornerRadius(20 * density);
			background.setColor(0xE0303030);
			bubble.setBackground(background);
			bubble.setOnClickListener(v -> {
				App.getChatManager().goToChat(this);
				stopSelf();
			});
			bubble.setOnLongClickListener(v -> {
				stopSelf();
				return true;
			});
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP | Gravity.END;
			params.x = (int) (8 * density);
			params.y = (int) (96 * density);
			windowManager.addView(bubble, params);
		}
		bubble.setText(message);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		String message = intent != null ? intent.getStringExtra("ARG.message") : null;
		boolean allowed = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
				&& App.getPreferences().getBoolean("show_support_draw_over_notifications", true);
		if (TextUtils.isEmpty(message) || !allowed) {
			if (bubble == null) stopSelf(startId);
			return START_NOT_STICKY;
		}
		showBubble(message);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		removeBubble();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
