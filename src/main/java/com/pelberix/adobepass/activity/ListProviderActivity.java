/*
 * Shows a dialog listing providers, each passed in as a serialized string and drawn by
 * ProviderArrayAdapter, and reports the tapped row to a ProviderSelectionListener. The caller sets
 * the list and the listener before the view is created. A tap reports the selection, drops the
 * listener and dismisses. Any other dismissal reports a cancel, and every dismissal cancels the
 * pending logo downloads.
 */
package com.pelberix.adobepass.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.pelberix.adobepass.adapter.ProviderArrayAdapter;
import com.pelberix.adobepass.interfaces.ProviderSelectionListener;
import com.pelberix.mdk.cordova.adobepass.R;

import java.util.ArrayList;

public class ListProviderActivity extends DialogFragment implements AdapterView.OnItemClickListener
{	
	ArrayList<String> mvpdList;
	ProviderSelectionListener listener;
	ListView providerList;
	
	public void setListener(ProviderSelectionListener listener) {
		this.listener = listener;
	}
	
	public void setMvpdList(ArrayList<String> mvpdList) {
		this.mvpdList = mvpdList;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// requestFeature only takes effect before the dialog's content is set, so it runs here,
		// before the view from onCreateView is attached.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.select_provider_view, container, false);

		// mvpdList must be set before the view is created; the adapter reads it by position and
		// each entry is deserialized as an Mvpd.
		ProviderArrayAdapter adapter = new ProviderArrayAdapter(rootView.getContext(), R.layout.provider_item, mvpdList);
		providerList = (ListView)rootView.findViewById(R.id.providerList);
		providerList.setAdapter(adapter);
		providerList.setOnItemClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// return the MVPD that was selected
		Mvpd mvpd = (Mvpd)view.getTag();
		
		// Clearing the listener after reporting the selection keeps onDismiss, which dismiss()
		// triggers, from also reporting a cancel.
		if ( this.listener != null )
		{
			this.listener.onProviderSelected(mvpd);
			this.listener = null;
		}
		
		// dismiss the fragment
		dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
    {
        // The listener is still set only when no row was picked, so this dismissal counts as a
        // cancel.
        if (this.listener != null)
        {
            this.listener.onProviderSelectionCanceled();
        }
        
        ProviderArrayAdapter.reset();
        
        super.onDismiss(dialog);
    }
}
