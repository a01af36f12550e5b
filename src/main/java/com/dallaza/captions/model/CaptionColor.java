/*
 * Pairs a colour int with a resource id; CaptionSettings matches stored colours by the int alone.
 */
package com.dallaza.captions.model;

public class CaptionColor {
	private int _color;
	private int _resourceId;
	
	public CaptionColor(int color, int resourceId) {
		_color = color;
		_resourceId = resourceId;
	}

	public int getColor() {
		return _color;
	}
	
	public int getResourceId() {
		return _resourceId;
	}
}
