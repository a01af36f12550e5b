package com.pelberix.adobepass.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the logo whose URL is on the image view's tag, and shows it in that view unless the task
 * was cancelled or the view has since been given another URL.
 */
public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap>
{
	ImageView imageView;
	String url;

	@Override
	protected Bitmap doInBackground(ImageView... imageViews) {
		imageView = imageViews[0];
		url = (String) imageView.getTag();
		if (url == null || isCancelled())
		{
			return null;
		}
		// Try-with-resources closes the stream; any network or read failure yields null, so
		// nothing is shown.
		try (InputStream input = new URL(url).openStream())
		{
			return BitmapFactory.decodeStream(input);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The tag is read again here: if the view was given another URL meanwhile, the older image
		// is dropped and not shown.
		if (bitmap != null && !isCancelled() && url.equals(imageView.getTag()))
		{
			imageView.setImageBitmap(bitmap);
		}
	}
}
