/*
 * Blends a texture, tiled over the image, into the source image one pixel at a time and returns
 * the result as a bitmap. Both inputs are grids indexed row first, holding per-pixel R, G and B
 * values.
 */
package com.solvevia.PhoneSketchFree;

import android.graphics.Bitmap;

public class TileEffect {
	private BitmapRGB[][] sBitmapRGB;
	private BitmapRGB[][] tBitmapRGB;
	private int WW, HH;
	private int WW1, HH1;
	private Bitmap out;

	TileEffect(BitmapRGB[][] in, int w, int h, 
			BitmapRGB[][] t, int w1, int h1) {
		sBitmapRGB = in;
		tBitmapRGB = t;
		WW = w;
		HH = h;
		WW1 = w1;
		HH1 = h1;
	}

	public Bitmap getDestBmp() {
		long t1 = System.currentTimeMillis();
		int []rgbArray = new int[WW * HH];
		for (int i = 0; i < HH; i++) {
			for (int j = 0; j < WW; j++) {
				double a = sBitmapRGB[i][j].R/256.0;
				double b = sBitmapRGB[i][j].G/256.0;
				double c = sBitmapRGB[i][j].B/256.0;
				
				// the texture is tiled over the source image
				int x = j % WW1;
				// Wraps the coordinates, so column 130 of a 128-wide texture reads texture column
				// 2.
				int y = i % HH1;
				double d = tBitmapRGB[y][x].R/256.0;
				double e = tBitmapRGB[y][x].G/256.0;
				double f = tBitmapRGB[y][x].B/256.0;
				
				// Mid-grey texture (d=0.5) keeps a=0.5 at 127; white (d=1) darkens it to 0.25,
				// giving 63; black (d=0) lightens it to 0.75, giving 191.
				int r = (int)(255 *Math.max(0, Math.min(1, (1-(1-a)*(2*d-1))*a)));
				int g = (int)(255 *Math.max(0, Math.min(1, (1-(1-b)*(2*e-1))*b)));
				int bb = (int)(255 *Math.max(0, Math.min(1, (1-(1-c)*(2*f-1))*c)));
				// Packs the channels as 0xRRGGBB with no alpha byte.
				rgbArray[i * WW + j] = (r << 16) | (g << 8) | bb;
			}
		}
		long t2 = System.currentTimeMillis();
		BitmapRGB.collectMemory("TileEffect");
		Bitmap bmImg = null;
		try {
			bmImg = Bitmap.createBitmap(rgbArray, WW, HH, Bitmap.Config.RGB_565);
		} catch (java.lang.OutOfMemoryError e) {}
		return bmImg;
	}
}
