// Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe, not served by any registry): a FrameLayout whose
// surface view (last child) is dragged sideways to reveal a bottom view on the Left or Right edge. Bottom views come
// from addDrag or, as in the library, from a child's layout_gravity (left/right; a child without gravity: Right).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {
	/**
	 * Only two edges exist here, while the library's DragEdge also has Top and Bottom, so this
	 * stub cannot take a bottom view on a vertical edge or swipe vertically.
	 */
	public enum DragEdge {Left, Right}

	public enum ShowMode {LayDown, PullOut}

	public enum Status {Middle, Open, Close}

	public interface SwipeListener {
		void onStartOpen(SwipeLayout layout);

		void onOpen(SwipeLayout layout);

		void onStartClose(SwipeLayout layout);

		void onClose(SwipeLayout layout);

		void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

		void onHandRelease(SwipeLayout layout, float xvel, float yvel);
	}

	private final Map<DragEdge, View> drags = new EnumMap<>(DragEdge.class);
	private final List<SwipeListener> listeners = new ArrayList<>();
	private final ViewDragHelper helper;
	private ShowMode showMode = ShowMode.PullOut;
	private int offset; // how far the surface is moved from its laid-out place (> 0: Left edge shows)
	private int events;
	private float downX;
	private boolean dragging;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		helper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				return isEnabled() && child == getSurfaceView() && !drags.isEmpty();
			}

			@Override
			public int getViewHorizontalDragRange(View child) {
				return width(DragEdge.Left) + width(DragEdge.Right);
			}

			@Override
			public int clampViewPositionHorizontal(View child, int left, int dx) {
				int base = child.getLeft() - offset;
				return Math.max(base - width(DragEdge.Right), Math.min(base + width(DragEdge.Left), left));
			}

			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
				offset += dx;
				if (showMode == ShowMode.PullOut)
					for (View v : drags.values())
						if (v != changedView) v.offsetLeftAndRight(dx);
				dispatchSwipeEvent(dx);
				invalidate();
			}

			@Override
			public void onViewReleased(View child, float xvel, float yvel) {
				for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(SwipeLayout.this, xvel, yvel);
				float min = helper.getMinVelocity();
				int w = offset > 0 ? width(DragEdge.Left) : -width(DragEdge.Right);
				float v = offset > 0 ? xvel : -xvel;
				boolean open = w != 0 && (v > min || (v >= -min && Math.abs(offset) * 2 > Math.abs(w)));
				if (helper.settleCapturedViewAt(child.getLeft() - offset + (open ? w : 0), child.getTop()))
					ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
			}
		});
	}

	public void addDrag(DragEdge dragEdge, View child) {
		if (child == null) return;
		drags.values().remove(child);
		drags.put(dragEdge, child);
		if (child.getParent() == null) addView(child, 0);
		requestLayout();
	}

	public void setShowMode(ShowMode mode) {
		showMode = mode;
		requestLayout();
	}

	public void addSwipeListener(SwipeListener listener) {
		listeners.add(listener);
	}

	public void removeAllSwipeListener() {
		listeners.clear();
	}

	public Status getOpenStatus() {
		if (offset == 0) return Status.Close;
		return offset == width(DragEdge.Left) || offset == -width(DragEdge.Right) ? Status.Open : Status.Middle;
	}

	/** Opens the Left edge when it has a bottom view, else the Right one. */
	public void open() {
		slideTo(drags.containsKey(DragEdge.Left) ? width(DragEdge.Left) : -width(DragEdge.Right));
	}

	public void close() {
		slideTo(0);
	}

	/** As in the library: smooth slides like close(); else the surface takes its closed place at once and the
	 * listeners hear of it only when notify is set. */
	public void close(boolean smooth, boolean notify) {
		View surface = getSurfaceView();
		if (smooth) {
			close();
			return;
		}
		if (surface == null || offset == 0) return;
		int dx = -offset;
		surface.offsetLeftAndRight(dx);
		if (showMode == ShowMode.PullOut)
			for (View v : drags.values())
				if (v != surface) v.offsetLeftAndRight(dx);
		offset = 0;
		if (notify) dispatchSwipeEvent(dx);
		else events = 0;
		invalidate();
	}

	private void slideTo(int target) {
		View surface = getSurfaceView();
		if (surface == null || target == offset) return;
		if (getWidth() == 0) { // not laid out yet: take the place at once
			int dx = target - offset;
			offset = target;
			dispatchSwipeEvent(dx);
			requestLayout();
		} else if (helper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
			post(() -> slideTo(target)); // a drag or a settle is running (e.g. called from onOpen): after it
		} else if (helper.smoothSlideViewTo(surface, surface.getLeft() - offset + target, surface.getTop())) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private View getSurfaceView() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	private int width(DragEdge edge) {
		View v = drags.get(edge);
		return v == null || v == getSurfaceView() ? 0 : v.getMeasuredWidth();
	}

	private void dispatchSwipeEvent(int dx) {
		Status status = getOpenStatus();
		boolean opening = Math.abs(offset) > Math.abs(offset - dx);
		events++;
		View surface = getSurfaceView();
		for (SwipeListener l : new ArrayList<>(listeners)) {
			if (events == 1) {
				if (opening) l.onStartOpen(this);
				else l.onStartClose(this);
			}
			l.onUpdate(this, surface.getLeft() - getPaddingLeft(), surface.getTop() - getPaddingTop());
		}
		if (status == Status.Middle) return;
		events = 0;
		for (SwipeListener l : new ArrayList<>(listeners)) {
			if (status == Status.Open) l.onOpen(this);
			else l.onClose(this);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if (drags.containsValue(child)) return;
		int gravity = params instanceof LayoutParams ? Gravity.getAbsoluteGravity(((LayoutParams) params).gravity, getLayoutDirection()) : -1;
		if (gravity != -1 && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) drags.put(DragEdge.Left, child);
		else if (gravity != -1 && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) drags.put(DragEdge.Right, child);
		else if (!drags.containsKey(DragEdge.Right) && getChildCount() == 1) drags.put(DragEdge.Right, child);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View surface = getSurfaceView();
		if (surface == null) return;
		surface.offsetLeftAndRight(offset);
		for (Map.Entry<DragEdge, View> e : drags.entrySet()) {
			View v = e.getValue();
			if (v == surface || v.getParent() != this) continue;
			int w = v.getMeasuredWidth(), l;
			if (e.getKey() == DragEdge.Left) l = showMode == ShowMode.LayDown ? getPaddingLeft() : surface.getLeft() - w;
			else l = showMode == ShowMode.LayDown ? getWidth() - getPaddingRight() - w : surface.getRight();
			v.layout(l, v.getTop(), l + w, v.getBottom());
		}
	}

	@Override
	public void computeScroll() {
		if (helper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			dragging = false;
		}
		return helper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) return super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			dragging = false;
		}
		helper.processTouchEvent(ev);
		if (!dragging && action == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > helper.getTouchSlop()) {
			dragging = true; // a swipe, not a click: the list may not scroll and the click is cancelled
			getParent().requestDisallowInterceptTouchEvent(true);
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		return dragging || super.onTouchEvent(ev) || action == MotionEvent.ACTION_DOWN;
	}
}
