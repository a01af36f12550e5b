/*
 * A list row view that inflates caption_text_row into itself and keeps its title and subtitle
 * TextViews so callers can fill them through the getters.
 */
package com.dallaza.captions.listrows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.CDVSettingsManager.R;

public class CaptionTextRow extends RelativeLayout {
	private TextView _titleView;
	private TextView _subtitleView;

	public CaptionTextRow(Context context) {
		super(context);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.caption_text_row, this);

		// Both ids must exist in caption_text_row; findViewById returns null for a missing id and
		// the getter would then hand out null.
		_titleView = (TextView) findViewById(R.id.title_text);
		_subtitleView = (TextView) findViewById(R.id.caption_subtitle_text);
	}

	public TextView getTitleView() {
		return _titleView;
	}

	public TextView getSubtitleView() {
		return _subtitleView;
	}
}
