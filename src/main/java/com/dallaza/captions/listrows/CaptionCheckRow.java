/*
 * A list row view that inflates the caption_check_row layout into itself and keeps its title
 * TextView and RadioButton, which callers set up through the two getters.
 */
package com.dallaza.captions.listrows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.CDVSettingsManager.R;

public class CaptionCheckRow extends RelativeLayout {
	private TextView _titleView;
	private RadioButton _radioButton;
	
	public CaptionCheckRow(Context context) {
		super(context);
		LayoutInflater li = LayoutInflater.from(context);
	    // Inflating with this row as the root attaches the layout's children to it, which is why
	    // findViewById below can find them.
	    li.inflate(R.layout.caption_check_row, this);
	    
		_titleView = (TextView) findViewById(R.id.title_text);
		_radioButton = (RadioButton) findViewById(R.id.caption_check);
	}

	public TextView getTitleView() {
		return _titleView;
	}

	public RadioButton getRadioButton() {
		return _radioButton;
	}
}
