/*
 * Receives forwarded player notifications: integer-valued events, plain named events and errors.
 */
package com.pelberix.videoplayer.event;

public interface CordovaListener {
  public void onIntEvent(String event, int value);
  public void onEvent(String event);
  public void onError(String error);
}
