/*
 * Custom action bar that inflates view_action_bar into itself and can show a title and subtitle or
 * hide the back navigation section. For the Reset type it also reveals the reset controls and
 * account section. A click on the reset button becomes a PropertyChangeEvent named
 * PROPERTY_RESET_SELECTED, sent to every registered listener. Only the constructors that take
 * layout arguments run init; the single-argument one leaves the view empty.
 */
package com.dallaza.captions.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallaza.captions.Converter;
import com.pelberix.CDVSettingsManager.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

public class ActionBarView extends RelativeLayout {

	public static final String PROPERTY_RESET_SELECTED = "ActionBarView.PROPERTY_RESET_SELECTED";
	public static final String PROPERTY_EDIT_SELECTED = "ActionBarView.PROPERTY_EDIT_SELECTED";
	private Context _context;
	/**
	 * Listeners are called in the order they were added, and one added twice fires twice.
	 */
	private List<PropertyChangeListener> _propertyChangeListeners = new LinkedList<PropertyChangeListener>();
	private boolean _isOnWatchlist;
	private Converter _converter;
	private static int _sLogoWidth = 0;
	private static int _sStarWidth = 0;
	private static int _sAccountButtonWidth = 0;
	
	public static enum RightButtonsType {
		Reset,
		None
	}
	
	/**
	 * Inflates nothing and wires no listeners, so no child views exist in this form.
	 */
	public ActionBarView(Context context) {
		super(context); 
	}
	
	public ActionBarView(Context context, int screenLayout, String contextTitle, String contextSubtitle, int contextTitleImageResourceId, RightButtonsType rightButtonsType, String shareSubject, String shareText) {
		super(context);
		
		this.init(context, screenLayout, contextTitle, contextSubtitle, contextTitleImageResourceId, rightButtonsType, shareSubject, shareText, false);
	}
	
	public ActionBarView(Context context, int screenLayout, String contextTitle, String contextSubtitle, int contextTitleImageResourceId, RightButtonsType rightButtonsType, String shareSubject, String shareText, boolean hideBack) {
		super(context);
		
		this.init(context, screenLayout, contextTitle, contextSubtitle, contextTitleImageResourceId, rightButtonsType, shareSubject, shareText, hideBack);
	}
	
	private void init(Context context, int screenLayout, String contextTitle, String contextSubtitle, int contextTitleImageResourceId, RightButtonsType rightButtonsType, String shareSubject, String shareText, boolean hideBack) {
		_context = context;
		// The converter must exist before setContextTitle, which uses it for the title margin.
		// Inflation must precede every findViewById call below.
		_converter = new Converter(_context);
		RelativeLayout.inflate(_context, R.layout.view_action_bar, this);
		
		if (contextTitle != null)
			this.setContextTitle(contextTitle, contextSubtitle, contextTitleImageResourceId);

		RelativeLayout actionButtonBack = (RelativeLayout)findViewById(R.id.navigationSectionView);
		_converter.dpsToPixels(30.0F);
		
		if (hideBack)
			actionButtonBack.setVisibility(View.GONE);
		
		// Logs the chosen right-button type by its enum name.
		Log.i("ActionBarView", "" + rightButtonsType);
		
		// Only Reset changes anything; None leaves the right-hand controls as the layout defines
		// them.
		switch (rightButtonsType) {
		case Reset:
			this.setReset();
			break;
		default:
			break;
		}
	}
	
	private void setContextTitle(String contextTitle, String contextSubtitle, int contextTitleImageResourceId) {
		if (contextTitle != null) {
			TextView contextTitleView = (TextView)findViewById(R.id.contextTitleView);
			
			// Any image id other than -1 only shifts the title 10 dp to the right; the image
			// itself is not set here.
			if (contextTitleImageResourceId != -1) {
				LinearLayout.LayoutParams  contextTitleLayoutParams = (LinearLayout.LayoutParams)contextTitleView.getLayoutParams();
				contextTitleLayoutParams.leftMargin = _converter.dpsToPixels(10.0F);
			}
			
			contextTitleView.setText(contextTitle);
			contextTitleView.setVisibility(View.VISIBLE);
			// The subtitle appears only together with a title, because this block sits inside the
			// title check.
			if (contextSubtitle != null) {
				TextView contextSubTitleView = (TextView)findViewById(R.id.contextSubtitleView);
				
				contextSubTitleView.setText(contextSubtitle);
				contextSubTitleView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setReset(){
		final View resetButton1 = findViewById(R.id.resetButton1);

		final View resetImage1 = findViewById(R.id.resetImage1);

		resetButton1.setVisibility(View.VISIBLE);
		resetImage1.setVisibility(View.VISIBLE);

		// Reveals the account section and its overlay beside the reset controls.
		this.setSection(R.id.accountSectionView, R.id.overlayWithAccountSectionView);
		this.setAccountWithResetListeners();
	}

	private void setSection(int sectionViewResourceId, int overlayViewResourceId) {
		View sectionView = findViewById(sectionViewResourceId);
		View overlayView = findViewById(overlayViewResourceId);
		
		sectionView.setVisibility(View.VISIBLE);
		overlayView.setVisibility(View.VISIBLE);
	}
	
	private void setAccountWithResetListeners(){
		final View resetButton1 = findViewById(R.id.resetButton1);

		resetButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inside the anonymous class, this refers to the click listener, so the event's
				// source is that listener rather than the view. The old and new values are null.
				notifyListeners(new PropertyChangeEvent(this, PROPERTY_RESET_SELECTED, null, null));
			}
		});
	}



	public void addPropertyChangeListener(PropertyChangeListener listener) {
		_propertyChangeListeners.add(listener);
	}
	
	private void notifyListeners(PropertyChangeEvent event) {
		for(PropertyChangeListener listener: _propertyChangeListeners)
			listener.propertyChange(event);
	}
	
}
