package com.dallaza.captions.model;

import android.content.Context;
import android.graphics.Typeface;

/**
 * A caption font: the name shown (and stored) for it, and its typeface loaded from the app assets.
 */
public class CaptionFont {
	private String _displayName;
	private String _typefaceFile;
	private Typeface _typeface;

	public CaptionFont(String displayName, String fontFileName, Context context) {
		_displayName = displayName;
		_typefaceFile = fontFileName;
		// Typeface.createFromAsset throws when the asset cannot be found, so a wrong file name
		// fails construction rather than leaving a null typeface.
		_typeface = Typeface.createFromAsset(context.getAssets(), _typefaceFile);
	}

	public String getDisplayName() {
		return _displayName;
	}

	public Typeface getTypeface() {
		return _typeface;
	}
}
