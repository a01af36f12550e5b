/*
 * Subtitle TextView that styles itself from the private "CC_PREFS" shared preferences: text size,
 * font, text and background colours with alpha, and a shadow effect. Every constructor calls
 * apply(), which fetches the preferences and then applies format, colours and effect in that
 * order. Both the preferences object and the font list are static caches, filled on first use from
 * the first instance's context and then shared by all instances. Fonts come from asset files, and
 * a stored font name or effect number that matches nothing falls back to a default.
 */
package com.cytavex.hss.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SubtitleView extends TextView
{
	public enum CaptionEffects
	{
		None,
		Raised,
		Depressed,
		Uniform,
		DropShadow
	}

	/**
	 * Reads its typeface from the asset file when constructed, so a missing file shows up as soon
	 * as the list is built.
	 */
	public static class CaptionFont
	{
		private String _displayName;
		private String _typefaceFile;
		private Typeface _typeface;

		public CaptionFont(String displayName, String fontFileName, Context context)
		{
			_displayName = displayName;
			_typefaceFile = fontFileName;
			AssetManager assetManager = context.getAssets();
			_typeface = Typeface.createFromAsset(assetManager, _typefaceFile);
		}

		public String getDisplayName() {
			return _displayName;
		}
		public Typeface getTypeface() {
			return _typeface;
		}
	};

	SharedPreferences prefs;
	/**
	 * Shared by all instances; null until getCaptionFontList first runs.
	 */
	static List<CaptionFont> _sCaptionFonts;

	public SubtitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		apply();
	}

	public SubtitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		apply();
	}

	public SubtitleView(Context context) {
		super(context);
		apply();
	}

	/**
	 * Can be called again after the preferences change to restyle an existing view.
	 */
	public void apply()
	{
		prefs = getPrefs();
		if(prefs != null)
		{
			applyTextFormat();
			applyColors();
			applyCaptionEffect();
		}
	}

	void applyTextFormat()
	{
		// setTextSize(float) treats the value as scaled pixels, so the default is 10sp.
		float textSize = prefs.getFloat("fontSize", 10);
		setTextSize(textSize);

		// The empty default matches no display name, so the first font (Roboto) is used.
		String captionFont = prefs.getString("captionFont", "");
		CaptionFont font = getCaptionFontFromName(captionFont);
		Typeface typeface = font.getTypeface();
		setTypeface(typeface);
	}

	void applyColors()
	{
		// Alpha ranges from 0 (invisible) to 255 (opaque); the default text is opaque white.
		int textTransparency = prefs.getInt("textTransparency", 255);
		int textColorBase = prefs.getInt("textColor", Color.WHITE);
		int textColorWithOpacity = colorFromColorWithAlpha(textColorBase, textTransparency);
		setTextColor(textColorWithOpacity);

		int backgroundColorBase = prefs.getInt("characterBackgroundColor",Color.BLACK);
		// Defaulting the alpha to 0 makes the background fully transparent unless one is set.
		int characterBackgroundTransparency = prefs.getInt("characterBackgroundTransparency",0);
		int backgroundColorWithOpacity = colorFromColorWithAlpha(backgroundColorBase, characterBackgroundTransparency);
		setBackgroundColor(backgroundColorWithOpacity);
	}

	void applyCaptionEffect()
	{
		int textTransparency = prefs.getInt("textTransparency", 255);
		// The default 3 maps to DropShadow.
		int captionEffectInt = prefs.getInt("captionEffects", 3);
		CaptionEffects effect = getCaptionEffectForInt(captionEffectInt);

		// black shadow
		// The shadow uses the text alpha, so a fainter text colour gives a fainter shadow.
		int blackTransparent = colorFromColorWithAlpha(Color.BLACK, textTransparency);

		// white transparent shadow
		int whiteTransparent = colorFromColorWithAlpha(Color.WHITE, textTransparency);

		// Depressed puts a white shadow 1px down-right and Raised puts it 1px up-left; Uniform
		// centres a wider 3px glow; DropShadow casts black 2px down-right.
		switch (effect)
		{
			case Depressed:
			{
				int shadowColor = whiteTransparent;
				float radius = 1.5f;
				float dx = 1;
				float dy = 1;
				setShadowLayer(radius, dx, dy, shadowColor);
				break;
			}

			case Raised:
			{
				int shadowColor = whiteTransparent;
				float radius = 1.5f;
				float dx = -1;
				float dy = -1;
				setShadowLayer(radius, dx, dy, shadowColor);
				break;
			}

			case Uniform:
			{
				int shadowColor = whiteTransparent;
				float radius = 3.f;
				float dx = 0;
				float dy = 0;
				setShadowLayer(radius, dx, dy, shadowColor);
				break;
			}

			case DropShadow:
			{
				int shadowColor = blackTransparent;
				float radius = 2.5f;
				float dx = 2;
				float dy = 2;
				setShadowLayer(radius, dx, dy, shadowColor);
				break;
			}

			default:
			// A radius of 0 removes the shadow layer, which clears any effect left by an earlier
			// apply().
			case None:
			{
				int shadowColor = 0;
				float radius = 0.f;
				float dx = 0;
				float dy = 0;
				setShadowLayer(radius, dx, dy, shadowColor);
				break;
			}
		}
	}

	CaptionFont getCaptionFontFromName(String name)
	{
		List<CaptionFont> fontList = getCaptionFontList();
		for (CaptionFont font : fontList)
		{
			if(font.getDisplayName().equals(name))
				return font;
		}
		// The list always holds eight entries, so this fallback never meets an empty list.
		return fontList.get(0);
	}

	public final List<CaptionFont> getCaptionFontList()
	{
		// Built only once; later calls return the same list whatever context the caller has.
		if(_sCaptionFonts == null)
		{
			Context context = getContext();
			_sCaptionFonts = new ArrayList<>();
			_sCaptionFonts.add(new CaptionFont("Roboto", "fonts/Roboto-Light.ttf", context));
			_sCaptionFonts.add(new CaptionFont("Cutive Mono", "fonts/CutiveMono-Regular.ttf", context));
			_sCaptionFonts.add(new CaptionFont("Crimson Text", "fonts/CrimsonText-Roman.ttf", context));
			_sCaptionFonts.add(new CaptionFont("Ubuntu Mono", "fonts/UbuntuMono-Regular.ttf", context));
			_sCaptionFonts.add(new CaptionFont("Quicksand", "fonts/Quicksand-Regular.ttf", context));
			_sCaptionFonts.add(new CaptionFont("Sofadi One", "fonts/SofadiOne-Regular.ttf", context));
			_sCaptionFonts.add(new CaptionFont("Great Vibes Script", "fonts/GreatVibes-Regular.ttf", context));
			_sCaptionFonts.add(new CaptionFont("Mate SC Regular", "fonts/MateSC-Regular.ttf", context));
		}
		return _sCaptionFonts;
	}

	/**
	 * Static, so the first view's context supplies the preferences used by every later instance.
	 */
	static SharedPreferences ccPreferences = null;
	@Nullable
	final SharedPreferences getPrefs()
	{
		if(ccPreferences == null)
			ccPreferences = getContext().getSharedPreferences("CC_PREFS", Context.MODE_PRIVATE);
		return ccPreferences;
	}

	/**
	 * Keeps the RGB of color and replaces its alpha, e.g. Color.WHITE with alpha 128 gives
	 * 0x80FFFFFF.
	 */
	int colorFromColorWithAlpha(int color, int alpha)
	{
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb(alpha, r, g, b);
	}

	/**
	 * The numbering differs from the enum order (1 is Depressed, 4 is Raised), and any value
	 * outside 0–4 gives Uniform.
	 */
	private static CaptionEffects getCaptionEffectForInt(int captionEffectsInt)
	{
		// Maps the stored preference value to a caption effect
		return captionEffectsInt == 0 ? CaptionEffects.None
				: captionEffectsInt == 1 ? CaptionEffects.Depressed
				: captionEffectsInt == 2 ? CaptionEffects.Uniform
				: captionEffectsInt == 3 ? CaptionEffects.DropShadow
				: captionEffectsInt == 4 ? CaptionEffects.Raised
				: CaptionEffects.Uniform;
	}
}
