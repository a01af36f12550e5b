/*
 * Converts between density-independent and physical pixels using the display density read once in
 * the constructor.
 */
package com.dallaza.captions;

import android.content.Context;

public class Converter 
{
	private Context _context;
	private float _pixelFactor = 0;
	
	public Converter(Context context)
	{
		_context = context;
		_pixelFactor = _context.getResources().getDisplayMetrics().density;
	}
	
	public int dpsToPixels(float dpsValue)
	{
		// Adding 0.5 rounds to the nearest pixel; 9 dp at density 1.5 gives (int)14.0 = 14.
		return (int)(dpsValue * _pixelFactor + 0.5f);
	}
	
	public float pixelsToDps(int pixelValue)
	{
		return pixelValue / _pixelFactor;
	}
}
