/*
 * sketch-jni: the picture effects behind Sketch's native methods.
 *
 * Every function takes the picture as ARGB ints, row by row (w x h), and returns a new int[w*h]
 * of opaque RGB pixels. The parameters come in the order of the dialog row that
 * PhoneSketchImageView keeps for the effect (parameterStr / parameterVal), whatever the names in
 * Sketch.java say; -1 fills a slot the effect does not use.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define RED(p)   (((p) >> 16) & 0xff)
#define GREEN(p) (((p) >> 8) & 0xff)
#define BLUE(p)  ((p) & 0xff)

static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
static int rgb(int r, int g, int b) { return (int) (0xff000000u | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b)); }
static int grey(int p) { return (299 * RED(p) + 587 * GREEN(p) + 114 * BLUE(p)) / 1000; }

/* "Darken Lighten" [0-255]: 128 leaves the tone, less darkens, more lightens */
static int toneShift(int darkenLighten) { return (darkenLighten - 128) / 2; }

static int *inPixels(JNIEnv *env, jintArray a, int n) {
    int *p = malloc(sizeof(int) * (size_t) n);
    (*env)->GetIntArrayRegion(env, a, 0, n, p);
    return p;
}

static jintArray result(JNIEnv *env, int *out, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    if (a != NULL) (*env)->SetIntArrayRegion(env, a, 0, n, out);
    free(out);
    return a;
}

static int *greyOf(const int *src, int n) {
    int *g = malloc(sizeof(int) * (size_t) n);
    for (int i = 0; i < n; i++) g[i] = grey(src[i]);
    return g;
}

/* Sobel gradient of a grey picture, divided by 4 so that a full black-white step gives 255 */
static void sobel(const int *g, int w, int h, float *gx, float *gy, float *mag) {
    for (int y = 0; y < h; y++) {
        int u = clampi(y - 1, 0, h - 1) * w, m = y * w, d = clampi(y + 1, 0, h - 1) * w;
        for (int x = 0; x < w; x++) {
            int l = clampi(x - 1, 0, w - 1), r = clampi(x + 1, 0, w - 1);
            float sx = (g[u + r] + 2 * g[m + r] + g[d + r] - g[u + l] - 2 * g[m + l] - g[d + l]) / 4.0f;
            float sy = (g[d + l] + 2 * g[d + x] + g[d + r] - g[u + l] - 2 * g[u + x] - g[u + r]) / 4.0f;
            if (gx) gx[m + x] = sx;
            if (gy) gy[m + x] = sy;
            mag[m + x] = sqrtf(sx * sx + sy * sy);
        }
    }
}

static float *magnitudeOf(const int *g, int w, int h) {
    float *mag = malloc(sizeof(float) * (size_t) w * h);
    sobel(g, w, h, NULL, NULL, mag);
    return mag;
}

/* box blur of each colour channel, radius r, the border repeated */
static int *boxBlur(const int *src, int w, int h, int r) {
    int n = w * h;
    int *tmp = malloc(sizeof(int) * (size_t) n), *out = malloc(sizeof(int) * (size_t) n);
    if (r < 1) { memcpy(out, src, sizeof(int) * (size_t) n); free(tmp); return out; }
    int cnt = 2 * r + 1;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int sr = 0, sg = 0, sb = 0;
            for (int k = -r; k <= r; k++) {
                int p = src[y * w + clampi(x + k, 0, w - 1)];
                sr += RED(p); sg += GREEN(p); sb += BLUE(p);
            }
            tmp[y * w + x] = rgb(sr / cnt, sg / cnt, sb / cnt);
        }
    }
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int sr = 0, sg = 0, sb = 0;
            for (int k = -r; k <= r; k++) {
                int p = tmp[clampi(y + k, 0, h - 1) * w + x];
                sr += RED(p); sg += GREEN(p); sb += BLUE(p);
            }
            out[y * w + x] = rgb(sr / cnt, sg / cnt, sb / cnt);
        }
    }
    free(tmp);
    return out;
}

/* one pass of a 3x3 edge-keeping smoothing: only neighbours whose colour lies within
   "similar" of the centre are averaged in */
static void sigmaPass(const int *src, int *dst, int w, int h, int similar) {
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int c = src[y * w + x], sr = 0, sg = 0, sb = 0, cnt = 0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int p = src[clampi(y + dy, 0, h - 1) * w + clampi(x + dx, 0, w - 1)];
                    int dr = abs(RED(p) - RED(c)), dg = abs(GREEN(p) - GREEN(c)), db = abs(BLUE(p) - BLUE(c));
                    if (dr <= similar && dg <= similar && db <= similar) {
                        sr += RED(p); sg += GREEN(p); sb += BLUE(p); cnt++;
                    }
                }
            }
            dst[y * w + x] = rgb((sr + cnt / 2) / cnt, (sg + cnt / 2) / cnt, (sb + cnt / 2) / cnt);
        }
    }
}

static int *smooth(const int *src, int w, int h, int passes, int similar) {
    int n = w * h;
    int *a = malloc(sizeof(int) * (size_t) n), *b = malloc(sizeof(int) * (size_t) n);
    memcpy(a, src, sizeof(int) * (size_t) n);
    for (int i = 0; i < passes; i++) {
        sigmaPass(a, b, w, h, similar);
        int *t = a; a = b; b = t;
    }
    free(b);
    return a;
}

/* moves a colour away from (factor > 1) or towards (factor < 1) its own grey */
static int saturate(int p, float factor) {
    int g = grey(p);
    return rgb(g + (int) ((RED(p) - g) * factor), g + (int) ((GREEN(p) - g) * factor),
               g + (int) ((BLUE(p) - g) * factor));
}

static int blend(int a, int b, float t) {
    return rgb((int) (RED(a) + (RED(b) - RED(a)) * t), (int) (GREEN(a) + (GREEN(b) - GREEN(a)) * t),
               (int) (BLUE(a) + (BLUE(b) - BLUE(a)) * t));
}

static int shifted(int p, int shift) { return rgb(RED(p) + shift, GREEN(p) + shift, BLUE(p) + shift); }

/* grey of the texture tiled over the picture at (x, y) */
static int textureAt(const int *pat, int w2, int h2, int x, int y) {
    if (pat == NULL || w2 <= 0 || h2 <= 0) return 255;
    return grey(pat[(y % h2) * w2 + (x % w2)]);
}

static int *textureOf(JNIEnv *env, jintArray patArray, int w2, int h2) {
    if (patArray == NULL || w2 <= 0 || h2 <= 0) return NULL;
    return inPixels(env, patArray, w2 * h2);
}

/* ---------------------------------------------------------------- pencil */

/*
 * Pencil strokes: every pixel whose edge is stronger than the threshold draws a stroke along the
 * edge, up to strokeLength pixels long, darkest at its middle; the darkness grows with the
 * edge's strength and edgeIntensity. Returns the ink (0 none, 255 black) of each pixel.
 */
static int *pencilInk(const int *g, int w, int h, int threshold, int edgeIntensity, int strokeLength) {
    int n = w * h;
    float *gx = malloc(sizeof(float) * (size_t) n), *gy = malloc(sizeof(float) * (size_t) n);
    float *mag = malloc(sizeof(float) * (size_t) n);
    int *ink = calloc((size_t) n, sizeof(int));
    sobel(g, w, h, gx, gy, mag);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            float m = mag[y * w + x];
            if (m <= threshold) continue;
            float strength = (m - threshold) / 64.0f;
            if (strength > 1) strength = 1;
            int dark = (int) (strength * edgeIntensity * 2);
            if (dark > 255) dark = 255;
            /* the stroke runs across the gradient, that is along the edge */
            float tx = -gy[y * w + x] / m, ty = gx[y * w + x] / m;
            float half = strokeLength * strength / 2.0f;
            if (half < 0.5f) half = 0.5f;
            for (float t = -half; t <= half; t += 1.0f) {
                int px = x + (int) lroundf(t * tx), py = y + (int) lroundf(t * ty);
                if (px < 0 || py < 0 || px >= w || py >= h) continue;
                int v = (int) (dark * (1.0f - fabsf(t) / (half + 1.0f)));
                if (v > ink[py * w + px]) ink[py * w + px] = v;
            }
        }
    }
    free(gx); free(gy); free(mag);
    return ink;
}

/* the grey pencil drawing of 21: strokes on light paper, the whole tone moved */
static int *pencilGrey(const int *src, int w, int h, int threshold, int edgeIntensity, int strokeLength,
                       int darkenLighten) {
    int n = w * h;
    int *g = greyOf(src, n);
    int *ink = pencilInk(g, w, h, threshold, edgeIntensity, strokeLength);
    int shift = toneShift(darkenLighten);
    for (int i = 0; i < n; i++) g[i] = clamp255(255 - ink[i] + shift);
    free(ink);
    return g;
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getPencil1Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint edgeThreshold, jint edgeIntensity, jint strokeLength,
        jint darkenLighten, jint unused) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *s = pencilGrey(src, w, h, edgeThreshold, edgeIntensity, strokeLength, darkenLighten);
    for (int i = 0; i < n; i++) s[i] = rgb(s[i], s[i], s[i]);
    free(src);
    return result(env, s, n);
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getPencil2Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jintArray patArray, jint w2, jint h2, jint edgeThreshold,
        jint edgeIntensity, jint colorIntensity, jint darkenLighten, jint contrastLevel) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *pat = textureOf(env, patArray, w2, h2);
    int *g = greyOf(src, n);
    float *mag = magnitudeOf(g, w, h);
    int *out = malloc(sizeof(int) * (size_t) n);
    int shift = toneShift(darkenLighten);
    float contrast = 1.0f + contrastLevel / 64.0f;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            /* darker parts take more of the texture, light parts stay paper */
            float dark = ((255 - g[i]) / 255.0f - 0.5f) * contrast + 0.5f;
            dark = dark < 0 ? 0 : (dark > 1 ? 1 : dark);
            int t = textureAt(pat, w2, h2, x, y);
            float s = 255 - dark * (255 - t) * 1.5f;
            if (mag[i] > edgeThreshold) s -= (mag[i] - edgeThreshold) * edgeIntensity / 128.0f;
            int v = clamp255((int) s + shift);
            /* colorIntensity percent of the picture's colour kept over the sketch */
            out[i] = rgb(v + (RED(src[i]) - g[i]) * colorIntensity / 100,
                         v + (GREEN(src[i]) - g[i]) * colorIntensity / 100,
                         v + (BLUE(src[i]) - g[i]) * colorIntensity / 100);
        }
    }
    free(src); free(pat); free(g); free(mag);
    return result(env, out, n);
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getPencil3Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint edgeThreshold, jint edgeIntensity, jint strokeLength,
        jint darkenLighten, jint colorIntensity) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *s = pencilGrey(src, w, h, edgeThreshold, edgeIntensity, strokeLength, darkenLighten);
    for (int i = 0; i < n; i++) {
        /* the picture's own colours laid over the drawing, as strong as colorIntensity */
        int g = grey(src[i]);
        s[i] = rgb(s[i] + (RED(src[i]) - g) * colorIntensity / 64,
                   s[i] + (GREEN(src[i]) - g) * colorIntensity / 64,
                   s[i] + (BLUE(src[i]) - g) * colorIntensity / 64);
    }
    free(src);
    return result(env, s, n);
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getPencil4Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint colorBlending, jint edgeIntensity, jint effectStrength,
        jint darkenLighten, jint unused) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    /* neighbouring colours mixed, the more the higher colorBlending */
    int *mixed = boxBlur(src, w, h, colorBlending / 32);
    int *g = greyOf(mixed, n);
    float *mag = magnitudeOf(g, w, h);
    int *out = malloc(sizeof(int) * (size_t) n);
    int shift = toneShift(darkenLighten);
    float strength = sqrtf(clampi(effectStrength, 0, 100) / 100.0f);
    for (int i = 0; i < n; i++) {
        /* coloured pencil: pale colour on white, dark lines on the edges */
        int c = mixed[i];
        int line = (int) (mag[i] * edgeIntensity / 64.0f);
        int pencil = rgb(255 - (255 - RED(c)) * 3 / 4 - line, 255 - (255 - GREEN(c)) * 3 / 4 - line,
                         255 - (255 - BLUE(c)) * 3 / 4 - line);
        out[i] = shifted(blend(src[i], pencil, strength), shift);
    }
    free(src); free(mixed); free(g); free(mag);
    return result(env, out, n);
}

/* ---------------------------------------------------------------- painting */

/* darkens each pixel by the edge strength of the picture times edgeIntensity */
static void darkenEdges(int *pix, int w, int h, int edgeIntensity) {
    int n = w * h;
    int *g = greyOf(pix, n);
    float *mag = magnitudeOf(g, w, h);
    for (int i = 0; i < n; i++) {
        int d = (int) (mag[i] * edgeIntensity / 255.0f);
        pix[i] = shifted(pix[i], -d);
    }
    free(g); free(mag);
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getPainting1Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint colorBlending, jint edgeIntensity, jint effectStrength,
        jint darkenLighten, jint unused) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    /* effectStrength passes of edge-keeping smoothing; colours closer than colorBlending mix */
    int *out = smooth(src, w, h, clampi(effectStrength, 0, 100), colorBlending);
    darkenEdges(out, w, h, edgeIntensity);
    int shift = toneShift(darkenLighten);
    for (int i = 0; i < n; i++) out[i] = shifted(out[i], shift);
    free(src);
    return result(env, out, n);
}

/* median of each channel over the (2r+1) square around each pixel */
static int *median(const int *src, int w, int h, int r) {
    int n = w * h, half = (2 * r + 1) * (2 * r + 1) / 2;
    int *out = malloc(sizeof(int) * (size_t) n);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int hist[3][256];
            memset(hist, 0, sizeof(hist));
            for (int dy = -r; dy <= r; dy++) {
                const int *row = src + clampi(y + dy, 0, h - 1) * w;
                for (int dx = -r; dx <= r; dx++) {
                    int p = row[clampi(x + dx, 0, w - 1)];
                    hist[0][RED(p)]++; hist[1][GREEN(p)]++; hist[2][BLUE(p)]++;
                }
            }
            int m[3];
            for (int c = 0; c < 3; c++) {
                int sum = 0, v = 0;
                while ((sum += hist[c][v]) <= half) v++;
                m[c] = v;
            }
            out[y * w + x] = rgb(m[0], m[1], m[2]);
        }
    }
    return out;
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getPainting2Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint colorBlending, jint brushSize, jint effectStrength,
        jint darkenLighten, jint unused) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *out = median(src, w, h, clampi(brushSize, 1, 10));
    /* more effect strength, more passes of the brush */
    for (int pass = 0; pass < effectStrength / 40; pass++) {
        int *next = median(out, w, h, clampi(brushSize, 1, 10));
        free(out);
        out = next;
    }
    /* colour blending mixes each pixel with its neighbours' colours */
    int *mixed = boxBlur(out, w, h, 1);
    int shift = toneShift(darkenLighten);
    for (int i = 0; i < n; i++) out[i] = shifted(blend(out[i], mixed[i], colorBlending / 255.0f), shift);
    free(mixed); free(src);
    return result(env, out, n);
}

/* the oil-paint filter: each pixel takes the mean colour of the most common intensity bin
   around it */
static int *oilPaint(const int *src, int w, int h, int r, int levels) {
    int n = w * h;
    int *g = greyOf(src, n), *out = malloc(sizeof(int) * (size_t) n);
    int *cnt = malloc(sizeof(int) * (size_t) levels), *sr = malloc(sizeof(int) * (size_t) levels);
    int *sg = malloc(sizeof(int) * (size_t) levels), *sb = malloc(sizeof(int) * (size_t) levels);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            memset(cnt, 0, sizeof(int) * (size_t) levels); memset(sr, 0, sizeof(int) * (size_t) levels);
            memset(sg, 0, sizeof(int) * (size_t) levels); memset(sb, 0, sizeof(int) * (size_t) levels);
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    int i = clampi(y + dy, 0, h - 1) * w + clampi(x + dx, 0, w - 1);
                    int b = g[i] * levels / 256;
                    cnt[b]++; sr[b] += RED(src[i]); sg[b] += GREEN(src[i]); sb[b] += BLUE(src[i]);
                }
            }
            int best = 0;
            for (int b = 1; b < levels; b++) if (cnt[b] > cnt[best]) best = b;
            out[y * w + x] = rgb(sr[best] / cnt[best], sg[best] / cnt[best], sb[best] / cnt[best]);
        }
    }
    free(g); free(cnt); free(sr); free(sg); free(sb);
    return out;
}

/* mode 1 water colour, mode 0 oil painting, both on the texture */
JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getPainting56Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jintArray patArray, jint w2, jint h2, jint mode,
        jint effectStrength, jint imageSimplify, jint colorIntensity, jint darkenLighten, jint brushIntensity) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *pat = textureOf(env, patArray, w2, h2);
    int *out;
    float strength = clampi(effectStrength, 0, 255) / 255.0f;
    if (mode == 1) {
        /* simplified: blurred and cut to fewer levels, the more the higher imageSimplify */
        int *soft = boxBlur(src, w, h, 1 + imageSimplify / 32);
        int levels = 2 + (255 - clampi(imageSimplify, 0, 255)) / 24;
        for (int i = 0; i < n; i++) {
            int p = soft[i], q[3] = {RED(p), GREEN(p), BLUE(p)};
            for (int c = 0; c < 3; c++) q[c] = (q[c] * levels / 256) * 255 / (levels - 1);
            soft[i] = rgb(q[0], q[1], q[2]);
        }
        /* the colours run into each other, the further the higher brushIntensity */
        out = boxBlur(soft, w, h, 1 + brushIntensity / 48);
        free(soft);
        /* light colours: the paper shows through */
        for (int i = 0; i < n; i++) out[i] = blend(out[i], rgb(255, 255, 255), 0.45f * strength);
    } else {
        int *oil = oilPaint(src, w, h, 1 + clampi(brushIntensity, 0, 255) / 32,
                            4 + (255 - clampi(imageSimplify, 0, 255)) / 16);
        out = malloc(sizeof(int) * (size_t) n);
        for (int i = 0; i < n; i++) out[i] = blend(src[i], oil[i], strength);
        free(oil);
    }
    int shift = toneShift(darkenLighten);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            int p = saturate(out[i], colorIntensity / 60.0f);
            /* the texture's grain modulates the paint */
            int t = textureAt(pat, w2, h2, x, y);
            float k = (160 + t * 95 / 255) / 255.0f;
            out[i] = rgb((int) (RED(p) * k) + shift, (int) (GREEN(p) * k) + shift, (int) (BLUE(p) * k) + shift);
        }
    }
    free(src); free(pat);
    return result(env, out, n);
}

/* ---------------------------------------------------------------- cartoon */

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getCartoon1Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint effectStrength, jint imageSimplify, jint colorIntensity,
        jint darkenLighten, jint brushIntensity) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *out = smooth(src, w, h, 1 + clampi(brushIntensity, 0, 255) / 10, 48);
    /* few flat colours: the higher imageSimplify, the fewer levels a channel keeps */
    int levels = 6 - clampi(imageSimplify, 0, 255) / 50;
    if (levels < 2) levels = 2;
    int *g = greyOf(out, n);
    float *mag = magnitudeOf(g, w, h);
    /* outlines where the edge is stronger than this; more effect strength, more outlines */
    float edge = 16 + (255 - clampi(effectStrength, 0, 255));
    int shift = toneShift(darkenLighten);
    for (int i = 0; i < n; i++) {
        int p = saturate(out[i], colorIntensity / 50.0f), q[3] = {RED(p), GREEN(p), BLUE(p)};
        for (int c = 0; c < 3; c++) q[c] = (q[c] * levels / 256) * 255 / (levels - 1);
        out[i] = mag[i] > edge ? rgb(20, 20, 20) : rgb(q[0] + shift, q[1] + shift, q[2] + shift);
    }
    free(src); free(g); free(mag);
    return result(env, out, n);
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getCartoon2Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint brushSize, jint coarseness, jint unused1, jint unused2,
        jint unused3) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *soft = boxBlur(src, w, h, clampi(brushSize, 1, 8));
    int *region = malloc(sizeof(int) * (size_t) n), *stack = malloc(sizeof(int) * (size_t) n);
    int *members = malloc(sizeof(int) * (size_t) n);
    int *out = malloc(sizeof(int) * (size_t) n);
    for (int i = 0; i < n; i++) region[i] = -1;
    int limit = coarseness * coarseness;
    for (int seed = 0; seed < n; seed++) {
        if (region[seed] >= 0) continue;
        /* grows a region from the seed over the pixels whose colour is closer than coarseness */
        int sc = soft[seed], top = 0, count = 0;
        long sr = 0, sg = 0, sb = 0;
        region[seed] = seed;
        stack[top++] = seed;
        while (top > 0) {
            int p = stack[--top];
            members[count++] = p;
            sr += RED(soft[p]); sg += GREEN(soft[p]); sb += BLUE(soft[p]);
            int x = p % w, y = p / w;
            int nb[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int k = 0; k < 4; k++) {
                int q = nb[k];
                if (q < 0 || region[q] >= 0) continue;
                int dr = RED(soft[q]) - RED(sc), dg = GREEN(soft[q]) - GREEN(sc), db = BLUE(soft[q]) - BLUE(sc);
                if (dr * dr + dg * dg + db * db < limit) {
                    region[q] = seed;
                    stack[top++] = q;
                }
            }
        }
        /* the region filled with its mean colour */
        int mean = rgb((int) (sr / count), (int) (sg / count), (int) (sb / count));
        for (int k = 0; k < count; k++) out[members[k]] = mean;
    }
    free(src); free(soft); free(region); free(stack); free(members);
    return result(env, out, n);
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getCartoon3Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint thickness, jint intensity, jint unused1, jint unused2,
        jint unused3) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *g = greyOf(src, n);
    float *mag = magnitudeOf(g, w, h);
    /* the higher the intensity, the weaker an edge that still draws */
    float threshold = 64.0f * (101 - clampi(intensity, 1, 100)) / 100.0f;
    /* chamfer distance (3 per step, 4 per diagonal step) to the nearest edge pixel */
    int *dist = malloc(sizeof(int) * (size_t) n);
    int far = 3 * (w + h) + 8;
    for (int i = 0; i < n; i++) dist[i] = mag[i] > threshold ? 0 : far;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int i = y * w + x, d = dist[i];
            if (x > 0 && dist[i - 1] + 3 < d) d = dist[i - 1] + 3;
            if (y > 0 && dist[i - w] + 3 < d) d = dist[i - w] + 3;
            if (x > 0 && y > 0 && dist[i - w - 1] + 4 < d) d = dist[i - w - 1] + 4;
            if (x < w - 1 && y > 0 && dist[i - w + 1] + 4 < d) d = dist[i - w + 1] + 4;
            dist[i] = d;
        }
    }
    for (int y = h - 1; y >= 0; y--) {
        for (int x = w - 1; x >= 0; x--) {
            int i = y * w + x, d = dist[i];
            if (x < w - 1 && dist[i + 1] + 3 < d) d = dist[i + 1] + 3;
            if (y < h - 1 && dist[i + w] + 3 < d) d = dist[i + w] + 3;
            if (x < w - 1 && y < h - 1 && dist[i + w + 1] + 4 < d) d = dist[i + w + 1] + 4;
            if (x > 0 && y < h - 1 && dist[i + w - 1] + 4 < d) d = dist[i + w - 1] + 4;
            dist[i] = d;
        }
    }
    /* a line thickness pixels wide: within (thickness - 1) / 2 of an edge pixel */
    int reach = 3 * (clampi(thickness, 1, 200) - 1) / 2;
    int *out = malloc(sizeof(int) * (size_t) n);
    for (int i = 0; i < n; i++) out[i] = dist[i] <= reach ? rgb(0, 0, 0) : rgb(255, 255, 255);
    free(src); free(g); free(mag); free(dist);
    return result(env, out, n);
}

/* bilinear sample, the border repeated */
static int sample(const int *src, int w, int h, float sx, float sy) {
    if (sx < 0) sx = 0;
    if (sy < 0) sy = 0;
    if (sx > w - 1) sx = (float) (w - 1);
    if (sy > h - 1) sy = (float) (h - 1);
    int x0 = (int) sx, y0 = (int) sy, x1 = x0 < w - 1 ? x0 + 1 : x0, y1 = y0 < h - 1 ? y0 + 1 : y0;
    float fx = sx - x0, fy = sy - y0;
    int a = src[y0 * w + x0], b = src[y0 * w + x1], c = src[y1 * w + x0], d = src[y1 * w + x1];
    return blend(blend(a, b, fx), blend(c, d, fx), fy);
}

JNIEXPORT jintArray JNICALL Java_com_solvevia_PhoneSketchFree_Sketch_getCartoon4Algo(JNIEnv *env, jobject thiz,
        jintArray pixels, jint w, jint h, jint bulgeSize, jint offsetX, jint offsetY, jint unused1,
        jint unused2) {
    int n = w * h;
    int *src = inPixels(env, pixels, n);
    int *out = malloc(sizeof(int) * (size_t) n);
    int cx = w / 2 + offsetX, cy = h / 2 + offsetY;
    float radius = (w < h ? w : h) / 2.0f;
    /* negative sizes swell the middle out, positive ones pinch it in */
    float s = bulgeSize / 200.0f;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int dx = x - cx, dy = y - cy;
            float r = sqrtf((float) (dx * dx + dy * dy));
            if (r >= radius || bulgeSize == 0) {
                out[y * w + x] = src[y * w + x] | (int) 0xff000000u;
                continue;
            }
            float k = 1.0f - r / radius;
            float f = 1.0f + s * k * k;
            out[y * w + x] = sample(src, w, h, cx + dx * f, cy + dy * f);
        }
    }
    free(src);
    return result(env, out, n);
}
