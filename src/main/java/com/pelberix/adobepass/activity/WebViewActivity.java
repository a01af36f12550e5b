package com.pelberix.adobepass.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelberix.adobepass.AdobePass;

/**
 * Dialog showing the provider's login page; reports exactly one of success (the page reached the
 * redirect URL) or failure (dismissed before), since a success clears the listener before
 * dismissal.
 */
public class WebViewActivity extends DialogFragment
{
	public interface LoginListener
	{
		void onWebviewCallbackSuccess();
		void onWebviewCallbackFailed();
	}

	LoginListener listener;
	String url;

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages other than the success URL load normally inside the dialog; returning
				// false leaves the WebView to handle them.
				if (!AdobePass.getInstance().getAuthorizer().isSuccessUrl(url))
				{
					return false;
				}
				if (listener != null)
				{
					listener.onWebviewCallbackSuccess();
					// Cleared so that the onDismiss below does not also report a failure.
					listener = null;
				}
				dismiss();
				return true;
			}
		});
		webView.loadUrl(url);
		return webView;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// A dismissal with the listener still set means the success URL was never reached, so it
		// counts as a failure; after a success the listener is already null.
		if (this.listener != null)
		{
			this.listener.onWebviewCallbackFailed();
		}
		super.onDismiss(dialog);
	}
}
