/*
 * Shows a dialog built from the given title, message and button text; the button has no listener,
 * so pressing it only closes the dialog.
 */
package com.solvevia.PhoneSketchFree;

import android.app.AlertDialog;
import android.content.Context;

public class MyUtil {
	
	public static void showAlert(Context objCon, String strTitle,
			final int idActivity, String strMessage, String strButtonText, boolean showSuccess){
		
		new AlertDialog.Builder(objCon)
	    .setTitle(strTitle)
	    .setMessage(strMessage)
	    .setPositiveButton(strButtonText, null)
	    .show();
	}

}
