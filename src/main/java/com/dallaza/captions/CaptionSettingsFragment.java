/*
 * Builds a scrolling column of rows for one caption settings screen, chosen by the mode kept in
 * the fragment's arguments. onCreateView makes the column, and each onResume fills it through
 * refresh, which reloads the shared CaptionSettings and rebuilds every row. In Main, each row
 * opens another CaptionsActivity for one setting, and a CaptionWindow previews the current look.
 * In any other mode, getValues lists the choices, getValue marks the current one, and a tap goes
 * through setValue, savePrefs and refresh. getValueText turns each kind of value into the text
 * shown.
 */
package com.dallaza.captions;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dallaza.captions.listrows.CaptionCheckRow;
import com.dallaza.captions.listrows.CaptionTextRow;
import com.dallaza.captions.model.CaptionColor;
import com.dallaza.captions.model.CaptionFont;
import com.dallaza.captions.model.CaptionSettings;
import com.pelberix.CDVSettingsManager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One caption settings screen. Main lists every setting with its current value above a preview;
 * each other mode lists the values of one setting and saves the one picked.
 */
public class CaptionSettingsFragment extends Fragment
{
	/**
	 * The int of a mode, sent in the "CAPTION_SETTINGS_MODE" extra, is its ordinal; 0 is Main.
	 */
	public enum CaptionSettingsMode
	{
		/**
		 * Declaration order sets each ordinal, which the arguments and the extra carry, so moving
		 * or inserting a mode changes which screen a stored int opens. Main must stay first,
		 * because a missing argument reads as 0.
		 */
		Main(R.string.caption_title_main),
		Font(R.string.caption_title_font),
		FontSize(R.string.caption_title_font_size),
		TextColor(R.string.caption_title_text_color),
		TextTransparency(R.string.caption_title_text_opacity),
		CharacterBackgroundColor(R.string.caption_title_background_color),
		CharacterBackgroundTransparency(R.string.caption_title_background_opacity),
		WindowColor(R.string.caption_title_window_color),
		WindowTransparency(R.string.caption_title_window_opacity),
		CaptionEffects(R.string.caption_title_effects);

		private final int _titleResourceId;

		CaptionSettingsMode(int titleResourceId)
		{
			_titleResourceId = titleResourceId;
		}
	}

	private static final String ARGUMENT_MODE = "CaptionSettingsFragment.ARGUMENT_MODE";

	private LinearLayout _rowsView;
	private CaptionSettings _settings;

	public static CaptionSettingsFragment getFragmentForMode(CaptionSettingsMode mode)
	{
		CaptionSettingsFragment fragment = new CaptionSettingsFragment();
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_MODE, mode.ordinal());
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * An unknown int gives Main, as a missing extra does.
	 */
	public static CaptionSettingsMode getCaptionSettingsModeForInt(int mode)
	{
		CaptionSettingsMode[] modes = CaptionSettingsMode.values();
		return (mode >= 0 && mode < modes.length) ? modes[mode] : CaptionSettingsMode.Main;
	}

	private CaptionSettingsMode getMode()
	{
		// This needs the arguments that getFragmentForMode sets; getInt gives 0, which is Main,
		// when the key is absent.
		return getCaptionSettingsModeForInt(getArguments().getInt(ARGUMENT_MODE));
	}

	/**
	 * Asked for before the fragment is attached, so the title comes through the activity.
	 */
	public String getFragmentTitle()
	{
		return CaptionsActivity.getInstance().getString(getMode()._titleResourceId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView scrollView = new ScrollView(getActivity());
		// _rowsView exists from here on; onResume, which comes after onCreateView, fills it
		// through refresh.
		_rowsView = new LinearLayout(getActivity());
		_rowsView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(_rowsView);
		return scrollView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each screen is an activity of its own: reload what the others saved.
		refresh();
	}

	public void reset()
	{
		// _settings is set only by refresh, so reset must come after the first onResume.
		_settings.clearPrefs();
		refresh();
	}

	private void refresh()
	{
		// The settings are taken anew on each refresh so the rows show what another screen saved;
		// then every row is dropped and rebuilt.
		_settings = CaptionSettings.getCaptionSettings();
		_rowsView.removeAllViews();

		if (getMode() == CaptionSettingsMode.Main)
		{
			addSettingRows();
		}
		else
		{
			addValueRows(getMode());
		}
	}

	private void addSettingRows()
	{
		for (final CaptionSettingsMode mode : CaptionSettingsMode.values())
		{
			// Main gets no row of its own, so getValue and setValue never receive it.
			if (mode == CaptionSettingsMode.Main)
			{
				continue;
			}
			CaptionTextRow row = new CaptionTextRow(getActivity());
			row.getTitleView().setText(mode._titleResourceId);
			row.getSubtitleView().setText(getValueText(getValue(mode)));
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(getActivity(), CaptionsActivity.class);
					// The ordinal goes into the extra as a string, not an int.
					intent.putExtra("CAPTION_SETTINGS_MODE", String.valueOf(mode.ordinal()));
					startActivity(intent);
				}
			});
			_rowsView.addView(row);
		}

		CaptionWindow preview = new CaptionWindow(getActivity());
		preview.setBackgroundColor(Color.DKGRAY);
		preview.setCaptionSettings(_settings);
		preview.setText(getString(R.string.caption_preview_text));
		_rowsView.addView(preview);
	}

	private void addValueRows(final CaptionSettingsMode mode)
	{
		Object current = getValue(mode);

		for (final Object value : getValues(mode, current))
		{
			CaptionCheckRow row = new CaptionCheckRow(getActivity());
			row.getTitleView().setText(getValueText(value));
			// equals finds the current value. An alpha off the five steps of getValues leaves no
			// row checked, while a font size off its steps is added to the list.
			row.getRadioButton().setChecked(value.equals(current));
			if (value instanceof CaptionFont)
			{
				row.getTitleView().setTypeface(((CaptionFont)value).getTypeface());
			}
			else if (value instanceof CaptionColor)
			{
				row.getTitleView().setCompoundDrawablesWithIntrinsicBounds(((CaptionColor)value).getResourceId(), 0, 0, 0);
			}
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setValue(mode, value);
					// The value is saved before refresh, because refresh takes _settings anew from
					// CaptionSettings.getCaptionSettings and redraws every row from it.
					_settings.savePrefs();
					refresh();
				}
			});
			_rowsView.addView(row);
		}
	}

	private List<?> getValues(CaptionSettingsMode mode, Object current)
	{
		switch (mode)
		{
			case Font:
				return CaptionSettings.getCaptionFontList();
			case TextColor:
			case CharacterBackgroundColor:
			case WindowColor:
				// The three color settings share one list, which getValueText also indexes to name
				// a color.
				return CaptionSettings.getTextColors();
			case CaptionEffects:
				return CaptionSettings.getCaptionEffectList();
			case FontSize:
				List<Float> sizes = new ArrayList<>();
				for (float size = CaptionSettings.MIN_FONT_SIZE; size <= CaptionSettings.MAX_FONT_SIZE; size += 5.f)
				{
					sizes.add(size);
				}
				// A size between the steps, such as the phone default 14, is listed where it falls.
				if (!sizes.contains(current))
				{
					sizes.add((Float)current);
					Collections.sort(sizes);
				}
				return sizes;
			// Only the three transparency modes reach this case.
			default:
				// Opacities of 0, 25, 50, 75 and 100 percent
				List<Integer> alphas = new ArrayList<>();
				for (int percent = 0; percent <= 100; percent += 25)
				{
					// Each percent maps linearly onto the MIN to MAX alpha range; were the bounds
					// 0 and 255, 25 percent would give 0 + round(6375 / 100.f) = 64.
					alphas.add(CaptionSettings.MIN_TRANSPARENCY + Math.round(percent * (CaptionSettings.MAX_TRANSPARENCY - CaptionSettings.MIN_TRANSPARENCY) / 100.f));
				}
				return alphas;
		}
	}

	private Object getValue(CaptionSettingsMode mode)
	{
		switch (mode)
		{
			case Font:
				return _settings.getCaptionFont();
			case FontSize:
				return _settings.getFontSize();
			case TextColor:
				return _settings.getTextColor();
			case TextTransparency:
				return _settings.getTextTransparency();
			case CharacterBackgroundColor:
				return _settings.getCharacterBackgroundColor();
			case CharacterBackgroundTransparency:
				return _settings.getCharacterBackgroundTransparency();
			case WindowColor:
				return _settings.getWindowColor();
			case WindowTransparency:
				return _settings.getWindowTransparency();
			// Only CaptionEffects reaches this case, since refresh and addSettingRows keep Main
			// out.
			default:
				return _settings.getCaptionEffects();
		}
	}

	private void setValue(CaptionSettingsMode mode, Object value)
	{
		switch (mode)
		{
			case Font:
				_settings.setCaptionFont((CaptionFont)value);
				break;
			case FontSize:
				_settings.setFontSize((Float)value);
				break;
			case TextColor:
				_settings.setTextColor((CaptionColor)value);
				break;
			case TextTransparency:
				_settings.setTextTransparency((Integer)value);
				break;
			case CharacterBackgroundColor:
				_settings.setCharacterBackgroundColor((CaptionColor)value);
				break;
			case CharacterBackgroundTransparency:
				_settings.setCharacterBackgroundTransparency((Integer)value);
				break;
			case WindowColor:
				_settings.setWindowColor((CaptionColor)value);
				break;
			case WindowTransparency:
				_settings.setWindowTransparency((Integer)value);
				break;
			default:
				_settings.setCaptionEffects((CaptionSettings.CaptionEffects)value);
				break;
		}
	}

	private String getValueText(Object value)
	{
		if (value instanceof CaptionFont)
		{
			return ((CaptionFont)value).getDisplayName();
		}
		if (value instanceof CaptionColor)
		{
			// The names array must hold one entry per color, in getTextColors order; a color
			// absent from that list gives index -1 and throws.
			return getResources().getStringArray(R.array.caption_color_names)[CaptionSettings.getTextColors().indexOf(value)];
		}
		if (value instanceof CaptionSettings.CaptionEffects)
		{
			return CaptionSettings.getStringForCaptionEffect((CaptionSettings.CaptionEffects)value);
		}
		if (value instanceof Float)
		{
			// A size is shown rounded, for example 14.0 as "14" and 12.5 as "13".
			return String.valueOf(Math.round((Float)value));
		}
		// An alpha, shown as an opacity
		int alpha = (Integer)value - CaptionSettings.MIN_TRANSPARENCY;
		// This is the inverse of getValues: with bounds 0 and 255, alpha 64 gives round(6400 /
		// 255) = round(25.1) = 25, shown as "25%".
		return Math.round(alpha * 100.f / (CaptionSettings.MAX_TRANSPARENCY - CaptionSettings.MIN_TRANSPARENCY)) + "%";
	}
}
