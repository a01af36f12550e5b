/*
 * An ImageView that calls an optional listener each time setImageDrawable replaces its drawable,
 * passing itself so the listener can inspect the new image.
 */
package com.pelberix.adobepass.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProviderImageView extends ImageView {

	private OnImageChangeListener onImageChangeListener;

	public ProviderImageView(Context context) {
		super(context);
	}

	public ProviderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageChangeListener(OnImageChangeListener listener) {
		this.onImageChangeListener = listener;
	}

	@Override
	public void setImageDrawable(@Nullable Drawable drawable) {
		// The base class is updated first, so the listener already sees the new drawable. With no
		// listener set, the change is silent.
		super.setImageDrawable(drawable);
		if (onImageChangeListener != null) {
			onImageChangeListener.imageChangedinView(this);
		}
	}

	public interface OnImageChangeListener {
		void imageChangedinView(ImageView view);
	}
}
