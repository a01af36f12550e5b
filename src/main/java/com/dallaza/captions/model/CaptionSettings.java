/*
 * Holds the user's closed-caption preferences, read from the private "CC_PREFS" shared preferences
 * when an instance is created and written back only when savePrefs is called. Colours and fonts
 * are stored as plain ints and names and mapped back to entries of shared, lazily built static
 * lists, falling back to each list's first entry when nothing matches. Effects are stored as fixed
 * int codes. Loading, saving, the font list and the effect labels all reach the context through
 * CaptionsActivity.getInstance(), so that activity must exist before any of them is used.
 */
package com.dallaza.captions.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.dallaza.captions.CaptionsActivity;
import com.pelberix.CDVSettingsManager.R;

import java.util.ArrayList;
import java.util.List;

public class CaptionSettings {

    /**
     * Built once on the first call of the matching static getter, then shared by every instance.
     */
    private static List<CaptionEffects> _sCaptionEffects;
    private static List<CaptionFont> _sCaptionFonts;
    private static List<CaptionColor> _sTextColors;
    
    /**
     * Bounds for font size and the three transparency values; the setters below do not check
     * against them, so callers must keep values in range.
     */
    public static final float MIN_FONT_SIZE = 10.f;
    public static final float MAX_FONT_SIZE = 50.f;
    public static final int MIN_TRANSPARENCY = 0;
    public static final int MAX_TRANSPARENCY = 255;
    
    private boolean _subtitlesEnabled = false;
    private boolean _audioOverDubEnabled = false;
    /**
     * Null until a language is chosen; savePrefs skips null, so setting it back to null does not
     * remove a stored value.
     */
    private String _selectedLanguage = null;
	private CaptionColor _windowColor;
	private CaptionColor _characterBackgroundColor;
	private CaptionColor _textColor;
	private int _characterBackgroundTransparency;
	private int _windowTransparency;
	private int _textTransparency;
	private float _fontSize;
	private CaptionFont _captionFont;
	private CaptionEffects _captionEffects;

    /**
     * Persisted through the fixed codes in getIntForCaptionEffect, not by ordinal, so reordering
     * these constants does not change stored settings.
     */
    public enum CaptionEffects {
        None, Raised, Depressed, Uniform, DropShadow
    }
    
    /**
     * Returns a fresh instance on each call, each reading the stored prefs again; edits on one
     * instance are invisible to others until savePrefs runs and a new instance is made.
     */
    public static CaptionSettings getCaptionSettings() {
    	return new CaptionSettings();
    }
    
    /**
     * Don't call constructor. Use {@link CaptionSettings#getCaptionSettings()}
     */
    private CaptionSettings() {
    	loadPrefs();
    }
    
    /**
     * Removes every key in CC_PREFS, but the fields of this instance keep their values, so a later
     * savePrefs writes them back.
     */
    public void clearPrefs() {
    	SharedPreferences ccPrefs = CaptionsActivity.getInstance().getSharedPreferences("CC_PREFS", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = ccPrefs.edit();
    	prefsEditor.clear();
    	prefsEditor.apply();
    }
    
    /**
     * Missing keys fall back to black window and character background, white text, transparency 0
     * for window and background and 255 for text, font size 25 on a tablet or 14 otherwise, and
     * DropShadow (stored code 3).
     */
    private void loadPrefs() {
    	SharedPreferences ccPrefs = CaptionsActivity.getInstance().getSharedPreferences("CC_PREFS", Context.MODE_PRIVATE);
    	_subtitlesEnabled = ccPrefs.getBoolean("subtitlesEnabled", false);
    	_audioOverDubEnabled = ccPrefs.getBoolean("audioOverDubEnabled", false);
    	_selectedLanguage = ccPrefs.getString("selectedLanguage", null);
    	// All three colours are matched against the text colour palette, so a stored int that is
    	// not in it comes back as the first entry, white.
    	_windowColor = getCaptionColorFromColor(ccPrefs.getInt("windowColor",Color.BLACK));
    	_characterBackgroundColor = getCaptionColorFromColor(ccPrefs.getInt("characterBackgroundColor",Color.BLACK));
    	_textColor = getCaptionColorFromColor(ccPrefs.getInt("textColor",Color.WHITE));
    	_characterBackgroundTransparency = ccPrefs.getInt("characterBackgroundTransparency", MIN_TRANSPARENCY);
    	_windowTransparency = ccPrefs.getInt("windowTransparency", MIN_TRANSPARENCY);
    	_textTransparency = ccPrefs.getInt("textTransparency", MAX_TRANSPARENCY);
    	_fontSize = ccPrefs.getFloat("fontSize", CaptionsActivity.getInstance().isTablet() ? 25.f : 14.f);
    	// The empty default matches no display name, so with nothing stored the first font in the
    	// list, Roboto, is chosen.
    	_captionFont = getCaptionFontFromName(ccPrefs.getString("captionFont", ""));
    	_captionEffects = getCaptionEffectForInt(ccPrefs.getInt("captionEffects", getIntForCaptionEffect(CaptionEffects.DropShadow)));
    }
    
    /**
     * The three colour fields are dereferenced here, so they must be non-null; apply writes to
     * disk in the background, but later reads in this process see the new values at once.
     */
    public void savePrefs() {
    	SharedPreferences ccPrefs = CaptionsActivity.getInstance().getSharedPreferences("CC_PREFS", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = ccPrefs.edit();
    	prefsEditor.putBoolean("subtitlesEnabled", _subtitlesEnabled);
    	prefsEditor.putBoolean("audioOverDubEnabled", _audioOverDubEnabled);
    	// A null language or font is skipped rather than removed, leaving any earlier stored value
    	// in place.
    	if(_selectedLanguage!=null){
    		prefsEditor.putString("selectedLanguage", _selectedLanguage);
    	}
    	prefsEditor.putInt("windowColor", _windowColor.getColor());
    	prefsEditor.putInt("characterBackgroundColor", _characterBackgroundColor.getColor());
    	prefsEditor.putInt("textColor", _textColor.getColor());
    	prefsEditor.putInt("characterBackgroundTransparency", _characterBackgroundTransparency);
    	prefsEditor.putInt("windowTransparency", _windowTransparency);
    	prefsEditor.putInt("textTransparency", _textTransparency);
    	prefsEditor.putFloat("fontSize", _fontSize);
    	if(_captionFont!=null){
    		prefsEditor.putString("captionFont", _captionFont.getDisplayName());
    	}
    	// A null effect maps to code -1, which getCaptionEffectForInt reads back as Uniform.
    	prefsEditor.putInt("captionEffects", getIntForCaptionEffect(_captionEffects));
    	prefsEditor.apply();
    }
    
    /**
     * Case-sensitive linear match on display name; returns the first list entry when nothing
     * matches, so the result is never null.
     */
    private CaptionFont getCaptionFontFromName(String font) {
    	List<CaptionFont> captionFonts = getCaptionFontList();
    	for (CaptionFont captionFont : captionFonts) {
			if(captionFont.getDisplayName().equals(font)) {
				return captionFont;
			}
		}
    	return captionFonts.get(0);
    }

	/**
	 * Exact int match including alpha, so a colour whose alpha differs from the palette entry
	 * falls back to index 0 (white); Color.BLACK equals argb(255,0,0,0) and matches the last
	 * entry.
	 */
	private CaptionColor getCaptionColorFromColor(int color) {
		List<CaptionColor> colors = getTextColors();
		for (CaptionColor captionColor : colors) {
			if(captionColor.getColor()==color)
				return captionColor;
		}
		return colors.get(0);
	}
	
    /**
     * These codes are the persisted form and do not follow ordinal order (Raised is 4, Depressed
     * is 1); changing them remaps settings already saved. Null gives -1.
     */
    private static int getIntForCaptionEffect(CaptionEffects effect) {
    	return  (effect==CaptionEffects.None) ? 0 : 
					(effect==CaptionEffects.Depressed) ? 1 :
					(effect==CaptionEffects.Uniform) ? 2 :
					(effect==CaptionEffects.DropShadow) ? 3 :
					(effect==CaptionEffects.Raised) ? 4 : -1;
    }
    
    /**
     * Looks up a localised label through the activity's resources, so the result depends on the
     * current locale; a null effect gives null.
     */
    public static String getStringForCaptionEffect(CaptionEffects effect) {

        return (effect == CaptionEffects.None) ? CaptionsActivity.getInstance().getString(R.string.caption_effect_none) :
                (effect == CaptionEffects.Depressed) ? CaptionsActivity.getInstance().getString(R.string.caption_effect_depressed) :
                        (effect == CaptionEffects.Uniform) ? CaptionsActivity.getInstance().getString(R.string.caption_effect_uniform) :
                                (effect == CaptionEffects.DropShadow) ? CaptionsActivity.getInstance().getString(R.string.caption_effect_drop_shadow) :
                                        (effect == CaptionEffects.Raised) ? CaptionsActivity.getInstance().getString(R.string.caption_effect_raised) :
                                                null;

    }
    
    /**
     * Inverse of getIntForCaptionEffect; any code outside 0 to 4 becomes Uniform, for example -1
     * from a null effect.
     */
    private static CaptionEffects getCaptionEffectForInt(int effect) {
        return (effect == 0) ? CaptionEffects.None :
                (effect == 1) ? CaptionEffects.Depressed :
                        (effect == 2) ? CaptionEffects.Uniform :
                                (effect == 3) ? CaptionEffects.DropShadow :
                                        (effect == 4) ? CaptionEffects.Raised : CaptionEffects.Uniform;

    }
    
    /**
     * Compares against the localised labels, so it only round-trips strings produced by
     * getStringForCaptionEffect under the same locale; null or unmatched text gives None.
     */
    public static CaptionEffects getCaptionEffectForString(String effect) {
    	return (effect==null) ? CaptionEffects.None :
    			(effect.equals(getStringForCaptionEffect(CaptionEffects.Raised))) ? CaptionEffects.Raised :
				(effect.equals(getStringForCaptionEffect(CaptionEffects.Depressed))) ? CaptionEffects.Depressed :
				(effect.equals(getStringForCaptionEffect(CaptionEffects.Uniform))) ? CaptionEffects.Uniform :
				(effect.equals(getStringForCaptionEffect(CaptionEffects.DropShadow))) ? CaptionEffects.DropShadow :
				(effect.equals(getStringForCaptionEffect(CaptionEffects.None))) ? CaptionEffects.None :
				CaptionEffects.None;
    }
   
    //------------------------------------
    // Getters and Setters
    //------------------------------------
    
    public String getSelectedLanguage() {
		return _selectedLanguage;
	}

	public void setSelectedLanguage(String language) {
		_selectedLanguage = language;
	}
    
    public boolean getSubtitlesEnabled() {
		return _subtitlesEnabled;
	}

	public void setSubtitlesEnabled(boolean enabled) {
		this._subtitlesEnabled = enabled;
	}

	public boolean getAudioOverDubEnabled() {
		return _audioOverDubEnabled;
	}

	public void setAudioOverDubEnabled(boolean enabled) {
		this._audioOverDubEnabled = enabled;
	}

	public CaptionColor getWindowColor() {
		return _windowColor;
	}

	/**
	 * Any CaptionColor is accepted, but after savePrefs and a reload only palette colours survive;
	 * any other colour comes back as white.
	 */
	public void setWindowColor(CaptionColor color) {
		this._windowColor = color;
	}

	public CaptionColor getCharacterBackgroundColor() {
		return _characterBackgroundColor;
	}

	public void setCharacterBackgroundColor(CaptionColor color) {
		this._characterBackgroundColor = color;
	}

	public CaptionColor getTextColor() {
		return _textColor;
	}

	public void setTextColor(CaptionColor color) {
		this._textColor = color;
	}

	public int getWindowTransparency() {
		return _windowTransparency;
	}

	public void setWindowTransparency(int transparency) {
		this._windowTransparency = transparency;
	}

	public int getCharacterBackgroundTransparency() {
		return _characterBackgroundTransparency;
	}

	public void setCharacterBackgroundTransparency(int transparency) {
		this._characterBackgroundTransparency = transparency;
	}

	public int getTextTransparency() {
		return _textTransparency;
	}

	public void setTextTransparency(int transparency) {
		this._textTransparency = transparency;
	}

	public float getFontSize() {
		return _fontSize;
	}

	public void setFontSize(float size) {
		this._fontSize = size;
	}

	public CaptionEffects getCaptionEffects() {
		return _captionEffects;
	}

	public void setCaptionEffects(CaptionEffects effects) {
		this._captionEffects = effects;
	}

	public CaptionFont getCaptionFont() {
		return _captionFont;
	}

	public void setCaptionFont(CaptionFont font) {
		this._captionFont = font;
	}
	
	/**
	 * List order differs from the stored codes; every call returns the same list object.
	 */
	public static List<CaptionEffects> getCaptionEffectList() {
		if(_sCaptionEffects==null) {
			_sCaptionEffects = new ArrayList<>();
			_sCaptionEffects.add(CaptionEffects.None);
			_sCaptionEffects.add(CaptionEffects.Raised);
			_sCaptionEffects.add(CaptionEffects.Depressed);
			_sCaptionEffects.add(CaptionEffects.Uniform);
			_sCaptionEffects.add(CaptionEffects.DropShadow);
		}
		return _sCaptionEffects;
	}
	
	/**
	 * On the first call each CaptionFont gets the activity as context along with its asset path;
	 * the first entry is the default and fallback font.
	 */
	public static List<CaptionFont> getCaptionFontList() {
		if(_sCaptionFonts==null) {
			Context context = CaptionsActivity.getInstance();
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
	 * Also serves as the palette for window and character background colours in loadPrefs; every
	 * entry is fully opaque and pairs a colour int with a drawable resource.
	 */
	public static List<CaptionColor> getTextColors() {
		if(_sTextColors==null) {
			_sTextColors = new ArrayList<>();
			_sTextColors.add(new CaptionColor(Color.argb(255, 255, 255, 255), R.drawable.cc708_white));
			_sTextColors.add(new CaptionColor(Color.argb(255, 255, 0, 0), R.drawable.cc708_red));
			_sTextColors.add(new CaptionColor(Color.argb(255, 255, 0, 186), R.drawable.cc708_pink));
			_sTextColors.add(new CaptionColor(Color.argb(255, 156, 0, 255), R.drawable.cc708_purple));
			_sTextColors.add(new CaptionColor(Color.argb(255, 0, 24, 255), R.drawable.cc708_blue));
			_sTextColors.add(new CaptionColor(Color.argb(255, 0, 255, 30), R.drawable.cc708_green));
			_sTextColors.add(new CaptionColor(Color.argb(255, 255, 192, 0), R.drawable.cc708_yellow));
			_sTextColors.add(new CaptionColor(Color.argb(255, 0, 0, 0), R.drawable.cc708_black));
		}
		return _sTextColors;		
	}
}
