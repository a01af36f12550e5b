/*
 * Callback pair that reports either the chosen provider or that the choice was cancelled.
 */
package com.pelberix.adobepass.interfaces;

import com.adobe.adobepass.accessenabler.models.Mvpd;

public interface ProviderSelectionListener
{
	void onProviderSelected(Mvpd selectedMvpd);
	void onProviderSelectionCanceled();
}
