// Stand-in for the InMobi SDK (not available): the constant InMobiRuntime sets.
package com.inmobi.androidsdk.impl;

public class Constants {
	public static int INMOBI_ADVIEW_WIDTH;
}
