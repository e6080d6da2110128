/*
 * An activity that, when created, builds an ad-library object and asks it to show an interstitial.
 */
package com.solvevia.PhoneSketchFree;

import android.app.Activity;
import android.os.Bundle;

import com.appenda.Appenda;

public class WebOfferActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        Appenda ads1 = new Appenda(32, 80, "", "", this, this);
        ads1.callFunction(Appenda.DISPLAY_INSTERSTITIAL);
    }
}
