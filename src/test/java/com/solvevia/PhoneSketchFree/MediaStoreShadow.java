package com.solvevia.PhoneSketchFree;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own MediaStore shadow hands back a made-up bitmap for any uri; this one reads the
 * picture as Android does, so that an unreadable uri fails. Set for every test in
 * robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaStoreShadow {
	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		// A missing file throws from openInputStream and data that does not decode gives null; the
		// stream is closed either way.
		try (InputStream input = cr.openInputStream(url)) {
			return BitmapFactory.decodeStream(input);
		}
	}
}
