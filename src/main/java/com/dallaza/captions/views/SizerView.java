/*
 * Layout that inflates view_sizer and, on its first measure pass, converts the measured width and
 * height to dp. It passes them to an optional runnable by calling init and then run. The flag is
 * set on that first pass whether or not a runnable exists, so a runnable set later is never
 * called.
 */
package com.dallaza.captions.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dallaza.captions.Converter;
import com.pelberix.CDVSettingsManager.R;

public class SizerView extends RelativeLayout {

	Context _context;
	Converter _converter;
	private ISizerOnMeasureRunnable _sizerOnMeasureRunnable;
	boolean _haveReportedMeasures;
	
	public SizerView(Context context) {
		super(context);
		RelativeLayout.inflate(context, R.layout.view_sizer, this);
		_context = context;
		_converter = new Converter(_context);
	}
	
	/**
	 * This form creates no Converter, so setConverter must supply one before a measure pass that
	 * reports to a runnable.
	 */
	public SizerView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		RelativeLayout.inflate(context, R.layout.view_sizer, this);
		_context = context;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    if (!_haveReportedMeasures)
	    {
	    	// The sizes come from the measure specs the parent passed, not from the measured
	    	// result of this view.
	    	int screenWidth = View.MeasureSpec.getSize(widthMeasureSpec);
	    	int screenHeight = View.MeasureSpec.getSize(heightMeasureSpec);
	    	
	    	if (_sizerOnMeasureRunnable != null)
	    	{
	    		_sizerOnMeasureRunnable.init(_converter.pixelsToDps(screenWidth), _converter.pixelsToDps(screenHeight));
	    		_sizerOnMeasureRunnable.run();
	    	}
	    	
	    	_haveReportedMeasures = true;
	    }
	}
	
	public void setOnMeasureRunnable(ISizerOnMeasureRunnable sizerOnMeasureRunnable){
		_sizerOnMeasureRunnable = sizerOnMeasureRunnable;
	}
	
	public void setConverter(Converter converter){
		_converter = converter;
	}

}
