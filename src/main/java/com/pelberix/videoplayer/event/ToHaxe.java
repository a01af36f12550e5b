/*
 * Static relay passing player events to one registered CordovaListener; every dispatch does
 * nothing until setListener receives a non-null listener.
 */
package com.pelberix.videoplayer.event;

public class ToHaxe {
  static CordovaListener listener = null;

  static public void dispatchIntEvent(String event, int value) {
    if(listener != null) {
      listener.onIntEvent(event, value);
    }
  }

  static public void dispatchEvent(String event) {
    if(listener != null) {
      listener.onEvent(event);
    }
  }

  static public void dispatchError(String error) {
    if(listener != null) {
      listener.onError(error);
    }
  }

  static public void setListener(CordovaListener value) {
    listener = value;
  }
}
