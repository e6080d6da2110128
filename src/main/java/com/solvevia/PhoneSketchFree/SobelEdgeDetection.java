/*
 * Builds a Sobel edge picture from rows of BitmapRGB pixels: each pixel's grey gradient magnitude,
 * clipped at 255, becomes an equal-channel grey in an RGB_565 bitmap, so flat areas come out black
 * and strong borders white.
 */
package com.solvevia.PhoneSketchFree;

import android.graphics.Bitmap;

public class SobelEdgeDetection {
	private BitmapRGB[][] sBitmapRGB;
	private int WW, HH;

	SobelEdgeDetection(BitmapRGB[][] in, int w, int h) {
		sBitmapRGB = in;
		WW = w;
		HH = h;
	}

	// grey value of a pixel, the picture's border repeated outside it
	private int grey(int i, int j) {
		i = Math.max(0, Math.min(HH - 1, i));
		j = Math.max(0, Math.min(WW - 1, j));
		BitmapRGB p = sBitmapRGB[i][j];
		return (299 * p.R + 587 * p.G + 114 * p.B) / 1000;
	}

	public Bitmap getDestBmp() {
		int []rgbArray = new int[WW * HH];
		for (int i = 0; i < HH; i++) {
			for (int j = 0; j < WW; j++) {
				// A step of h grey levels gives (1 + 2 + 1) times h, so any step of 64 or more
				// clips to white; because grey repeats the border, the edge columns of a flat
				// picture read 0.
				int gx = grey(i-1, j+1) + 2*grey(i, j+1) + grey(i+1, j+1)
						- grey(i-1, j-1) - 2*grey(i, j-1) - grey(i+1, j-1);
				int gy = grey(i+1, j-1) + 2*grey(i+1, j) + grey(i+1, j+1)
						- grey(i-1, j-1) - 2*grey(i-1, j) - grey(i-1, j+1);
				// the gradient magnitude as a grey level, strong edges white
				int g = (int)Math.min(255, Math.sqrt(gx*gx + gy*gy));
				rgbArray[i * WW + j] = (g << 16) | (g << 8) | g;
			}
		}
		BitmapRGB.collectMemory("SobelEdgeDetection");
		// Stays null when createBitmap runs out of memory, and that null is what the caller gets.
		Bitmap bmImg = null;
		try {
			bmImg = Bitmap.createBitmap(rgbArray, WW, HH, Bitmap.Config.RGB_565);
		} catch (java.lang.OutOfMemoryError e) {}
		return bmImg;
	}
}
