package com.solvevia.PhoneSketchFree;

import android.graphics.Bitmap;

/**
 * Canny edge detection: grey, Gaussian blur, Sobel gradients, thinning to one-pixel edges by
 * non-maximum suppression, then hysteresis with the low and high thresholds. The gradient keeps
 * the scale Sobel gives on the unblurred picture (a step of h grey levels reads 4h), whatever
 * the kernel, so the thresholds mean the same steps at every blur.
 */
public class EdgeDetector {
	/**
	 * No alpha byte: the bitmap is made in RGB_565, which has no alpha channel.
	 */
	private static final int EDGE_COLOR = 0xFFFFFF;
	private static final int BACK_COLOR = 0x000000;

	private BitmapRGB[][] sBitmapRGB;
	private int WW, HH;
	private int lowThreshold, highThreshold, kernelWidth;
	private float gradientScale;

	/**
	 * in is [row][column], h rows of w pixels; low and high are on the 4h scale, so 100 means a
	 * 25-level step.
	 */
	EdgeDetector(BitmapRGB[][] in, int w, int h, int low, int high, int kernel) {
		sBitmapRGB = in;
		WW = w;
		HH = h;
		lowThreshold = low;
		highThreshold = high;
		kernelWidth = kernel;
	}

	/**
	 * Edges come out white on black; gives null when the bitmap cannot be allocated.
	 */
	public Bitmap getDestBmp() {
		int []rgbArray = new int[WW * HH];
		float []grey = new float[WW * HH];
		for (int i = 0; i < HH; i++) {
			for (int j = 0; j < WW; j++) {
				BitmapRGB p = sBitmapRGB[i][j];
				// Luma weights in thousandths, kept as float so the blur works on unrounded grey.
				grey[i * WW + j] = (299 * p.R + 587 * p.G + 114 * p.B) / 1000f;
			}
		}
		float []blurred = blur(grey);
		float []magnitude = new float[WW * HH];
		int []direction = new int[WW * HH];
		gradients(blurred, magnitude, direction);
		// Thinning comes first, so hysteresis grows only along one-pixel ridges.
		boolean []edge = hysteresis(suppress(magnitude, direction));
		for (int i = 0; i < WW * HH; i++) {
			rgbArray[i] = edge[i] ? EDGE_COLOR : BACK_COLOR;
		}
		BitmapRGB.collectMemory("EdgeDetector");
		Bitmap bmImg = null;
		try {
			bmImg = Bitmap.createBitmap(rgbArray, WW, HH, Bitmap.Config.RGB_565);
		} catch (java.lang.OutOfMemoryError e) {}
		return bmImg;
	}

	private int clampX(int x) { return Math.max(0, Math.min(WW - 1, x)); }

	private int clampY(int y) { return Math.max(0, Math.min(HH - 1, y)); }

	// separable Gaussian whose width is the kernel parameter, sigma as OpenCV derives it
	private float[] blur(float[] in) {
		// Kernel 3 gives radius 1 and three taps; 0 and 1 also give three.
		int radius = Math.max(1, kernelWidth / 2);
		double sigma = 0.3 * (radius - 1) + 0.8;
		float []kernel = new float[2 * radius + 1];
		float sum = 0;
		for (int k = -radius; k <= radius; k++) {
			kernel[k + radius] = (float)Math.exp(-k * k / (2 * sigma * sigma));
			sum += kernel[k + radius];
		}
		// For radius 1 (sigma 0.8) the taps are about 0.239, 0.522, 0.239, making the gradient
		// scale 1 / 0.761, about 1.31.
		for (int k = 0; k < kernel.length; k++) kernel[k] /= sum;
		// the blur lowers a step's Sobel response by its two middle taps; this puts it back
		gradientScale = 1 / (kernel[radius] + kernel[radius + 1]);

		// A second buffer keeps the column pass from reading values it has already replaced.
		float []tmp = new float[WW * HH];
		float []out = new float[WW * HH];
		for (int i = 0; i < HH; i++) {
			for (int j = 0; j < WW; j++) {
				float v = 0;
				for (int k = -radius; k <= radius; k++) v += kernel[k + radius] * in[i * WW + clampX(j + k)];
				tmp[i * WW + j] = v;
			}
		}
		for (int i = 0; i < HH; i++) {
			for (int j = 0; j < WW; j++) {
				float v = 0;
				for (int k = -radius; k <= radius; k++) v += kernel[k + radius] * tmp[clampY(i + k) * WW + j];
				out[i * WW + j] = v;
			}
		}
		return out;
	}

	// Sobel gradient magnitude, and its direction in four steps: 0 along x, 1 and 3 the two
	// diagonals, 2 along y
	private void gradients(float[] g, float[] magnitude, int[] direction) {
		for (int i = 0; i < HH; i++) {
			for (int j = 0; j < WW; j++) {
				int u = clampY(i - 1) * WW, m = i * WW, d = clampY(i + 1) * WW;
				int l = clampX(j - 1), r = clampX(j + 1);
				float gx = g[u + r] + 2 * g[m + r] + g[d + r] - g[u + l] - 2 * g[m + l] - g[d + l];
				float gy = g[d + l] + 2 * g[d + j] + g[d + r] - g[u + l] - 2 * g[u + j] - g[u + r];
				magnitude[m + j] = gradientScale * (float)Math.sqrt(gx * gx + gy * gy);
				double angle = Math.toDegrees(Math.atan2(gy, gx));
				if (angle < 0) angle += 180;
				// 45-degree sectors: 10 degrees gives 0, 30 gives 1, 90 gives 2, and 170 gives 4,
				// which % 4 wraps back to 0.
				direction[m + j] = (int)((angle + 22.5) / 45) % 4;
			}
		}
	}

	// keeps a pixel only where its magnitude is the largest across the edge
	private float[] suppress(float[] magnitude, int[] direction) {
		int []dx = {1, 1, 0, -1};
		int []dy = {0, 1, 1, 1};
		float []out = new float[WW * HH];
		for (int i = 0; i < HH; i++) {
			for (int j = 0; j < WW; j++) {
				int dir = direction[i * WW + j];
				float v = magnitude[i * WW + j];
				float a = magnitude[clampY(i + dy[dir]) * WW + clampX(j + dx[dir])];
				float b = magnitude[clampY(i - dy[dir]) * WW + clampX(j - dx[dir])];
				// ties on one side only, so a two-pixel-wide ridge keeps one of its pixels
				if (v > a && v >= b) out[i * WW + j] = v;
			}
		}
		return out;
	}

	// strong pixels are edges; weak ones become edges when they connect to a strong one
	private boolean[] hysteresis(float[] thin) {
		boolean []edge = new boolean[WW * HH];
		// A pixel is pushed only when its flag turns true, so WW * HH slots always suffice.
		int []stack = new int[WW * HH];
		int top = 0;
		for (int i = 0; i < WW * HH; i++) {
			// The > 0 test keeps suppressed pixels out when a threshold is 0 or below.
			if (thin[i] >= highThreshold && thin[i] > 0) {
				edge[i] = true;
				stack[top++] = i;
			}
		}
		while (top > 0) {
			int p = stack[--top];
			int y = p / WW, x = p % WW;
			for (int ny = Math.max(0, y - 1); ny <= Math.min(HH - 1, y + 1); ny++) {
				for (int nx = Math.max(0, x - 1); nx <= Math.min(WW - 1, x + 1); nx++) {
					int n = ny * WW + nx;
					if (!edge[n] && thin[n] >= lowThreshold && thin[n] > 0) {
						edge[n] = true;
						stack[top++] = n;
					}
				}
			}
		}
		return edge;
	}
}
