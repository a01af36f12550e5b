/*
 * Inflates a caption layout into this RelativeLayout and restyles its window and text from a
 * CaptionSettings object. Each constructor inflates the layout first, so setCaptionSettings and
 * setText can then find the window and text views by id. Each color is rebuilt with the matching
 * transparency setting as its alpha channel, and setText hides the whole view when the text is
 * empty.
 */
package com.dallaza.captions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallaza.captions.model.CaptionSettings;
import com.pelberix.CDVSettingsManager.R;

public class CaptionWindow extends RelativeLayout
{
	public CaptionWindow(Context context)
	{
		super(context);
		setupViews(context);
	}
	
	public CaptionWindow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupViews(context);
	}
	
	public CaptionWindow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupViews(context);
	}
	
	private void setupViews(Context context)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.caption_window, this);
	}

	@SuppressLint("NewApi")
	public void setCaptionSettings(CaptionSettings settings)
	{
		View window = findViewById(R.id.caption_window);
		TextView text = (TextView)findViewById(R.id.caption_window_text);
		
		// setLayerType exists only from API 11 (HONEYCOMB), so older devices skip it and keep
		// their default layer.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			text.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		window.setBackgroundColor(CaptionWindow.this.colorFromColorWithAlpha(settings.getWindowColor().getColor(), settings.getWindowTransparency()));
		text.setBackgroundColor(CaptionWindow.this.colorFromColorWithAlpha(settings.getCharacterBackgroundColor().getColor(), settings.getCharacterBackgroundTransparency()));
		text.setTypeface(settings.getCaptionFont().getTypeface());
		
		// Each effect maps to one shadow. DropShadow casts black 2 px down-right, Raised casts
		// white up-left, Depressed casts white down-right, and Uniform is a white halo of radius 3
		// with no offset. Any other value clears the shadow with radius 0. Shadow colors use the
		// text transparency, so the shadow fades along with the text.
		switch (settings.getCaptionEffects())
		{
			case DropShadow:
				text.setShadowLayer(2.5f, 2.0f, 2.0f, colorFromColorWithAlpha(Color.BLACK, settings.getTextTransparency()));
				break;
			case Uniform:
				text.setShadowLayer(3.0f, 0.0f, 0.0f, colorFromColorWithAlpha(Color.WHITE, settings.getTextTransparency()));
				break;
			case Raised:
				text.setShadowLayer(1.5f, -1.0f, -1.0f, colorFromColorWithAlpha(Color.WHITE, settings.getTextTransparency()));
				break;
			case Depressed:
				text.setShadowLayer(1.5f, 1.0f, 1.0f, colorFromColorWithAlpha(Color.WHITE, settings.getTextTransparency()));
				break;
			default:
				text.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
				break;
		}

		// setTextSize(float) treats the font size as scaled pixels, so it also follows the user's
		// system font scale.
		text.setTextSize(settings.getFontSize());
		text.setTextColor(CaptionWindow.this.colorFromColorWithAlpha(settings.getTextColor().getColor(), settings.getTextTransparency()));
	}
	
	/**
	 * Keeps only the red, green and blue of color and replaces its alpha, which should be 0 to
	 * 255; for example, Color.WHITE with alpha 128 gives 0x80FFFFFF.
	 */
	private int colorFromColorWithAlpha(int color, int alpha)
	{
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		
		return Color.argb(alpha, red, green, blue);
	}

	public void setText(String text)
	{
		this.setText(new SpannedString(text));
	}
	
	public void setText(Spanned text)
	{
		// An empty text collapses the window with GONE so it takes no layout space, and any
		// non-empty text makes it visible again.
		this.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
		TextView textView = (TextView)findViewById(R.id.caption_window_text);
		textView.setText(text);
	}
}
