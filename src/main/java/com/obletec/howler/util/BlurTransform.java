package com.obletec.howler.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that returns a strongly blurred copy of the image at its original size:
 * the image is shrunk, box-blurred three times in both directions and scaled back up.
 */
public class BlurTransform implements Transformation {
    private static final int SCALE = 4;
    private static final int RADIUS = 4;
    private static final int PASSES = 3;

    /**
     * The blur needs no resources, so the context is not kept.
     */
    public BlurTransform(Context context) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = Math.max(1, source.getWidth() / SCALE);
        int height = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        if (small != source) {
            small.recycle();
        }
        for (int i = 0; i < PASSES; i++) {
            blurRowsTransposed(pixels, transposed, width, height);
            blurRowsTransposed(transposed, pixels, height, width);
        }

        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Bitmap result = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
        if (blurred != result) {
            blurred.recycle();
        }
        source.recycle();
        return result;
    }

    /**
     * Averages each pixel with its RADIUS neighbours on both sides along the row (edges repeat)
     * and writes the row as a column of dst, so a second call blurs the other direction.
     */
    private static void blurRowsTransposed(int[] src, int[] dst, int width, int height) {
        int div = 2 * RADIUS + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int p = src[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                dst[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int in = src[row + Math.min(x + RADIUS + 1, width - 1)];
                int out = src[row + Math.max(x - RADIUS, 0)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    @Override
    public String key() {
        return "blur";
    }
}
