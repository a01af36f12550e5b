package com.draratro.smc;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This must run before loadUrl, because launchUrl is set during the super call.
    super.onCreate(savedInstanceState);
    // Set by <content src> in config.xml
    loadUrl(launchUrl);
  }
}
