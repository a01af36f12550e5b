/*
 * Fills each provider row from a serialized provider string: it deserializes the entry, shows its
 * display name, and starts a background task that loads the logo into the row's image view. Once a
 * logo is set, the image view's listener hides the name text. Started tasks are kept in one static
 * list shared by every adapter, so reset cancels all pending downloads; the constructor and the
 * dialog's dismissal both call it.
 */
package com.pelberix.adobepass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.pelberix.adobepass.view.ProviderImageView;
import com.pelberix.mdk.cordova.adobepass.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ProviderArrayAdapter extends ArrayAdapter<String> 
{
	ArrayList<String> mvpds = null;
	static ArrayList<DownloadImagesTask> tasks = new ArrayList<DownloadImagesTask>();
	
	public ProviderArrayAdapter(Context context, int layoutResourceId, ArrayList<String> objects) {
		super(context, layoutResourceId, objects);
		
		mvpds = objects;
		
		// Building a new adapter cancels the tasks left from an earlier list before any row starts
		// new ones.
		reset();
	}
	
	public static void reset()
	{
		if ( tasks != null )
		{
			for ( DownloadImagesTask t : tasks )
			{
				t.cancel(true);
			}
		}
		
		// A new list replaces the old one, so the cancelled tasks are not kept or cancelled again.
		tasks = new ArrayList<DownloadImagesTask>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		
		// A recycled convertView is filled again for this position; its earlier logo is cleared.
		if (row == null) 
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			row = inflater.inflate(R.layout.provider_item, null);
		}
			
			String mvpdData = mvpds.get(position);

			if ( mvpdData != null )
			{
				final TextView title = (TextView)row.findViewById(R.id.providerName);
				ProviderImageView image = (ProviderImageView)row.findViewById(R.id.providerImage);
				
				image.setImageDrawable(null);
				image.setImageChangeListener(new ProviderImageView.OnImageChangeListener(){

					@Override
					public void imageChangedinView(ImageView view) {
						
						if ( title != null ) {
							title.setVisibility(View.GONE);
						}
					}
					
				});
				
				try {
					
					Mvpd mvpd = Mvpd.deserialze(mvpdData);
				
					if ( title != null ) {
						title.setText(mvpd.getDisplayName());
						title.setVisibility(View.VISIBLE);
					}
					
					if ( image != null )
					{
						String url = mvpd.getLogoUrl();
						
						// The tag ties the image view to this row's logo URL, and a recycled view
						// gets the new URL here.
						image.setTag(url);
						
						DownloadImagesTask task = new DownloadImagesTask();						
						tasks.add(task);
						
						// On Honeycomb and later, executeOnExecutor with the thread pool lets
						// several logo downloads run at once; older versions use execute.
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
						} else { 
							task.execute(image);
						}
					}
					
					// The row's tag is the Mvpd that ListProviderActivity.onItemClick reads back
					// when this row is tapped.
					row.setTag(mvpd);
				
				} catch ( Exception e ) {
				}
			}
		
		return row;
	}

	/**
	 * Fetches src over HTTP and decodes the body into a Bitmap. It returns null on an IOException,
	 * and decodeStream itself returns null for data it cannot decode.
	 */
	Bitmap getImageBitmap(String src) {
	    
	    Bitmap image = null;
	    try {
	    	URL url = new URL(src);
	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        try (InputStream input = connection.getInputStream()) {
	            image = BitmapFactory.decodeStream(input);
	        } finally {
	            connection.disconnect();
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        Log.e("Exception",  e.getMessage());
	        return null;
	    }
	    return image;
	}
}
