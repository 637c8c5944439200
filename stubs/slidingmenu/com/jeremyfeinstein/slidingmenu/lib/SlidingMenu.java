// Stand-in for the SlidingMenu library, which no package registry serves (see the class comment).

package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no package registry serves: a small working
 * replacement with only the members the app calls. It wraps an activity's content; a drag to the
 * right over the content opens the menu that lies behind it, leaving the behind offset of the
 * content in view, and a drag to the left or showContent() closes it. It opens and closes at once,
 * without a slide.
 */
public class SlidingMenu extends FrameLayout {
	/** The menu lies to the left of the content; the only mode there is. */
	public static final int LEFT = 0;
	/** A drag anywhere over the content moves it; the only touch mode there is. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The menu slides the content only, not the action bar; the only slide style there is. */
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private Drawable shadow;
	private int shadowWidth;
	private int behindOffset;
	private boolean menuShowing;
	private float downX;
	private float downY;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(INVISIBLE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The mode is ignored and the menu is always on the left; the library also places it on the
	 * right or on both sides.
	 */
	public void setMode(int mode) {
	}

	/**
	 * Ignored as well, so drags anywhere over the content open the menu; the library's
	 * TOUCHMODE_MARGIN takes only the edge and TOUCHMODE_NONE takes none.
	 */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId, null);
	}

	/** The menu keeps to the part of the screen that the slid content leaves free. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
	}

	/** The menu opens at once, so there is no slide to fade the menu over. */
	public void setFadeDegree(float degree) {
	}

	/** Moves the activity's content into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is never read, so only the content moves; the library's SLIDING_WINDOW slides
		// the whole window with its action bar.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeView(child);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
	}

	public void showContent() {
		show(false);
	}

	private void show(boolean menu) {
		menuShowing = menu;
		behind.setVisibility(menu ? VISIBLE : INVISIBLE);
		above.setTranslationX(menu ? getWidth() - behindOffset : 0);
		invalidate();
	}

	/** Opens or closes the menu once a touch has moved sideways past the touch slop. */
	private boolean dragged(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			return false;
		}
		float dx = event.getX() - downX;
		if (event.getActionMasked() != MotionEvent.ACTION_MOVE || Math.abs(dx) <= touchSlop
				|| Math.abs(dx) <= Math.abs(event.getY() - downY)) {
			return false;
		}
		show(dx > 0);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return dragged(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dragged(event);
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && shadow != null) {
			int left = (int) above.getTranslationX();
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}
}
