/*
 * TextView whose every constructor applies the Cervo-Medium font from the app assets.
 */
package com.dallaza.captions.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CervoTextView extends TextView {

	  public CervoTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    setType(context);
	  }

	  public CervoTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setType(context);
	  }

	  public CervoTextView(Context context) {
	    super(context);
	    setType(context);
	  }
	  /**
	   * Loads the typeface from assets anew for each instance and applies it.
	   */
	  void setType(Context context) {
		    Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Cervo-Medium.otf");
		    this.setTypeface(tf);
		  }
	}
