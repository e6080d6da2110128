// Stand-in for the InMobi SDK (not available): the value the app passes.
package com.inmobi.androidsdk;

public enum GenderType {
	G_None
}
