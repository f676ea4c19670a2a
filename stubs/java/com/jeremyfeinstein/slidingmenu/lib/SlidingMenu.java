package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Small working replacement for the SlidingMenu library, which no registry here serves, written
 * from the calls of FragmentChangeActivity: the menu lies behind the activity's content and is
 * shown by sliding the content aside, leaving the behind offset of it in view. Swipe gestures are
 * not followed; the touch mode, mode and fade settings are accepted and change nothing.
 */
public class SlidingMenu extends FrameLayout {

	private final FrameLayout behind;
	private final FrameLayout above;
	private final View shadow;
	private int behindOffset;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		shadow = new View(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		showContent();
	}

	/** Puts the activity's content above the menu, in the activity's content view. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showContent() {
		menuShowing = false;
		behind.setVisibility(INVISIBLE);
		shadow.setVisibility(INVISIBLE);
		above.setTranslationX(0);
	}

	private void showMenu() {
		menuShowing = true;
		behind.setVisibility(VISIBLE);
		shadow.setVisibility(VISIBLE);
		slide();
	}

	private void slide() {
		if (menuShowing) {
			float x = Math.max(getWidth() - behindOffset, 0);
			above.setTranslationX(x);
			shadow.setTranslationX(x - shadow.getLayoutParams().width);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		slide();
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		behind.setPadding(0, 0, behindOffset, 0);
	}

	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
		shadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setMode(int mode) {
	}

	public void setSlidingEnabled(boolean enabled) {
	}
}
