/*
 * Places one subtitle, either a bitmap or a line of text, in a FrameLayout, sized and positioned
 * as fractions of the container's current width and height. Each instance copies its layout and
 * style values from the public static defaults when it is created, so changing a default only
 * affects subtitles created afterwards. show builds a new view on every call, removes the
 * previously shown view through hide, then adds the new one. hide does nothing until show has
 * attached a view.
 */
package com.cytavex.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

public class LgySubtitle {
	private View mView;
	private Bitmap mBitmap;
	private String mText;
	private long mDuration;
	private int mId;
	private double mLeftMargin = sDefaultLeftMargin, mTopMargin = sDefaultTopMargin;
	private int mVerticalAlignment = sDefaultVerticalAlignment;
	private int mHorizontalAlignment = sDefaultHorizontalAlignment;
	private double mVerticalExtent = sDefaultVerticalExtent, mHorizontalExtent = sDefaultHorizontalExtent;
	private FrameLayout mContainer;
	private int mColor = sDefaultColor;
	private float mTextSize = sDefaultTextSize;

	/**
	 * Margins and extents are fractions of the container size; with the defaults, an 80% by 80%
	 * box starts 10% in from the left and top.
	 */
	public static double sDefaultLeftMargin = 0.1, sDefaultTopMargin = 0.1;
	// using Gravity values
	public static int sDefaultVerticalAlignment = Gravity.BOTTOM, sDefaultHorizontalAlignment = Gravity.CENTER_HORIZONTAL;
	public static double sDefaultVerticalExtent = 0.8, sDefaultHorizontalExtent = 0.8;
	public static int sDefaultColor = Color.WHITE;
	/**
	 * Fraction of container height used as the pixel text size in show.
	 */
	public static float sDefaultTextSize = 0.05f;

	public LgySubtitle(int id) {
		mId = id;
	}

	public LgySubtitle(int id, String text) {
		mId = id;
		mText = text;
	}

	public View getView() {
		return mView;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap(Bitmap bitmap) {
		return mBitmap;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public int getId() {
		return mId;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public double getLeftMargin() {
		return mLeftMargin;
	}

	public void setLeftMargin(double leftMargin) {
		this.mLeftMargin = leftMargin;
	}

	public double getTopMargin() {
		return mTopMargin;
	}

	public void setTopMargin(double topMargin) {
		this.mTopMargin = topMargin;
	}

	public int getVerticalAlignment() {
		return mVerticalAlignment;
	}

	public void setVerticalAlignment(int verticalAlignment) {
		this.mVerticalAlignment = verticalAlignment;
	}

	public int getHorizontalAlignment() {
		return mHorizontalAlignment;
	}

	public void setHorizontalAlignment(int horizontalAlignment) {
		this.mHorizontalAlignment = horizontalAlignment;
	}

	public double getVerticalExtent() {
		return mVerticalExtent;
	}

	public void setVerticalExtent(double verticalExtent) {
		this.mVerticalExtent = verticalExtent;
	}

	public double getHorizontalExtent() {
		return mHorizontalExtent;
	}

	public void setHorizontalExtent(double horizontalExtent) {
		this.mHorizontalExtent = horizontalExtent;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void show(FrameLayout container) {
		if (container != null) {
			mContainer = container;
			// Sizes are read when show runs, so a container that has not been laid out yet reports
			// 0 and yields a zero-sized view.
			int w = mContainer.getWidth();
			int h = mContainer.getHeight();

			View v;
			// A bitmap wins over text; with neither set, show returns early and leaves the current
			// view on screen.
			if (mBitmap != null) {
				ImageView iv = new ImageView(container.getContext());
				iv.setImageBitmap(mBitmap);
				iv.setScaleType(ScaleType.FIT_CENTER);
				v = iv;
			} else if (mText != null) {
				TextView tv = new TextView(container.getContext());
				tv.setText(mText);
				tv.setTextColor(mColor);
				// Gravity aligns the text inside its box, while the same flags on the layout
				// params place the box in the container.
				tv.setGravity(mVerticalAlignment | mHorizontalAlignment);
				tv.setTypeface(null, Typeface.BOLD);
				// With the 0.05 default, a 1080-pixel-high container gives 54-pixel text.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize * h);
				tv.setShadowLayer(1, 1, 1, Color.GRAY);
				v = tv;
			} else {
				return;
			}

			// With w = 1000 and the defaults, the box is 800 wide, the left margin is 100, and the
			// right margin is 99 rather than 100, because 1 - 0.1 - 0.8 in double arithmetic lands
			// just below 0.1 and the cast truncates.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (w * mHorizontalExtent), (int) (h * mVerticalExtent));
			lp.leftMargin = (int) (w * mLeftMargin);
			lp.topMargin = (int) (h * mTopMargin);
			lp.rightMargin = (int) (w * (1 - mLeftMargin - mHorizontalExtent));
			lp.bottomMargin = (int) (h * (1 - mTopMargin - mVerticalExtent));
			lp.gravity = mHorizontalAlignment | mVerticalAlignment;
			// The view shown before is removed first, so hide always removes the one on screen.
			hide();
			mView = v;
			mContainer.addView(v, lp);
		}
	}

	/**
	 * mView and mContainer are kept after removal, so getView still returns the hidden view.
	 */
	public void hide() {
		if ((mContainer != null) && (mView != null)) {
			mContainer.removeView(mView);
		}
	}
}
