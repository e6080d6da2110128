/*
 * Each broadcast this receiver gets creates an Airpush instance from the context, two keys and
 * three flags, and keeps no reference to it.
 */
package com.solvevia.PhoneSketchFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.airpush.android.Airpush;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    Airpush airpush = new Airpush(context, "YOUR_APP_ID", "YOUR_API_KEY", false, true, true);

  }

}
