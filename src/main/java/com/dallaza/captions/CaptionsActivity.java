/*
 * Hosts one caption-settings fragment under a custom action bar, and on large screens shows itself
 * as a dimmed, sized floating window that closes when touched outside. onCreate stores the
 * instance in a static field before anything else, because the tablet check and the display lookup
 * go through getInstance(). A string intent extra picks the settings mode, which chooses the
 * fragment and whether the bar offers Reset. Reset can come as a property change from
 * ActionBarView or as a menu item, and both call the fragment's reset.
 */
package com.dallaza.captions;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dallaza.captions.CaptionSettingsFragment.CaptionSettingsMode;
import com.dallaza.captions.views.ActionBarView;
import com.dallaza.captions.views.ActionBarView.RightButtonsType;
import com.pelberix.CDVSettingsManager.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class CaptionsActivity extends FragmentActivity implements PropertyChangeListener
{
	/**
	 * Set in onCreate and never cleared here, so getInstance returns the most recently created
	 * activity, or null before any exists.
	 */
	static CaptionsActivity currentActivity;
	protected int _screenLayout;
	protected ActionBarView _actionBarView;
	CaptionSettingsFragment _settingsFragment;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		currentActivity = this;
		
		// Window features must be requested before setContentView, so this tablet setup has to run
		// before the layout is set.
		if (CaptionsActivity.getInstance().isTablet())
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
			}
			
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams params = this.getWindow().getAttributes();

			Display display = CaptionsActivity.getInstance().getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			
			// Both sides are sized from the shorter display side so the window fits either
			// orientation; for example, a 1600x2560 display gives minDim 1600, height 1440 and
			// width 1280.
			int minDim = Math.min(metrics.widthPixels, metrics.heightPixels);

			params.height = (int)(minDim * 0.9F);
			params.width = (int)(minDim * 0.8F);
			params.alpha = 1.0f;
			// Together with FLAG_DIM_BEHIND, this dims whatever lies behind the floating window to
			// half brightness.
			params.dimAmount = 0.50f;
			
			this.getWindow().setAttributes(params);
		}
		
		this.setContentView(R.layout.caption_activity);
		
		FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        CaptionSettingsMode captionSettingsMode = this.getCaptionSettingsMode();
        _settingsFragment = CaptionSettingsFragment.getFragmentForMode(captionSettingsMode);
        
        RightButtonsType rightButtonsType = RightButtonsType.None;
        if (captionSettingsMode == CaptionSettingsMode.Main)
        {
        	rightButtonsType = RightButtonsType.Reset;
        }

        // If the fragment throws while giving its title, an empty title is used so the action bar
        // is still built.
        String fragmentTitle = "";
        try
        {
        	fragmentTitle = _settingsFragment.getFragmentTitle();
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
    	this.setActionBar(fragmentTitle, null, -1, rightButtonsType, null, null, true);
    	
        transaction.add(R.id.caption_activity_frame, _settingsFragment);
        transaction.commit();
	}
	
	public static CaptionsActivity getInstance()
	{
		return currentActivity;
	}
	
	public boolean isTablet()
	{
		int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		// The masked size is compared with >= SIZE_LARGE, so both large and extra-large screens
		// count as tablets.
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	protected void setActionBar(String contextTitle, String contextSubtitle, int contextTitleImageResourceId, RightButtonsType rightButtonsType, String shareSubject, String shareText)
	{
		// Same as the full overload, with hideBack false.
		this.setActionBar(contextTitle, contextSubtitle, contextTitleImageResourceId, rightButtonsType, shareSubject, shareText, false);
	}

	protected void setActionBar(String contextTitle, String contextSubtitle, int contextTitleImageResourceId, RightButtonsType rightButtonsType, String shareSubject, String shareText, boolean hideBack)
	{
		RelativeLayout actionBarParentView = (RelativeLayout)this.findViewById(R.id.actionBarView);
		
		// Only the first call builds the bar; later calls with other titles or buttons change
		// nothing once the parent has a child.
		if (actionBarParentView.getChildCount() == 0)
		{
			// Create the top action bar window
			_actionBarView = new ActionBarView(this, _screenLayout, contextTitle, contextSubtitle, contextTitleImageResourceId, rightButtonsType, shareSubject, shareText, hideBack);
			// Registering here routes the bar's Reset events into propertyChange.
			_actionBarView.addPropertyChangeListener(this);
			
			actionBarParentView.addView(_actionBarView, 0);
		}
	}

    private CaptionSettingsMode getCaptionSettingsMode()
	{
		// Get the settings mode passed in the intent
        String modeString = this.getIntent().getStringExtra("CAPTION_SETTINGS_MODE");
        // A missing extra falls back to mode 0. A non-numeric string makes Integer.parseInt throw
        // NumberFormatException out of onCreate.
        int modeInt = 0;
        if (modeString != null)
        {
        	modeInt = Integer.parseInt(modeString);
        }
        return CaptionSettingsFragment.getCaptionSettingsModeForInt(modeInt);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// The property name is matched as this exact literal string, so the bar must fire it
		// spelled the same way.
		if (event.getPropertyName().equals("ActionBarView.PROPERTY_RESET_SELECTED"))
		{
			_settingsFragment.reset();
		}
	}
	
	protected void performMenuAction(int menuItemId)
	{
    	// The home (up) item closes the activity; the reset item does the same as the bar's Reset
    	// button.
    	if (menuItemId == android.R.id.home)
    	{
    		this.finish();
    	}
    	else if (menuItemId == R.id.action_caption_reset)
    	{
			_settingsFragment.reset();
    	}
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean retval = true;
		
		// ACTION_OUTSIDE and a press that lands beyond the window bounds both finish the activity
		// and consume the event; every other event gets the default handling.
		if(MotionEvent.ACTION_OUTSIDE == event.getAction())
		{
		    this.finish();
		}
		else if(event.getAction() == MotionEvent.ACTION_DOWN && this.touchedOutside(event))
		{
			this.finish();
		}
		else
		{
			retval = super.onTouchEvent(event);
		}
		
		return retval; 
	}
	
	private boolean touchedOutside(MotionEvent event)
	{
		boolean retval = false;
		
		if (CaptionsActivity.getInstance().isTablet())
		{
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
			
			// Coordinates are relative to this window, so a negative value or one past the width
			// and height set in onCreate lies outside. On non-tablets this check is skipped and
			// always returns false.
			if (event.getX() < 0 || event.getY() < 0 || event.getX() > params.width || event.getY() > params.height)
			{
				retval = true;
			}
		}
		
		return retval;
	}
}
