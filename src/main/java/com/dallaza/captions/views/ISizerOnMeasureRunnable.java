/*
 * Runnable that first receives a measured width and height in dp.
 */
package com.dallaza.captions.views;

public interface ISizerOnMeasureRunnable extends Runnable
{
	public void init(float widthdp, float heightdp);
}
