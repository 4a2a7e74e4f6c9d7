/*
 * Builds an Android NinePatchDrawable from a bitmap whose one-pixel border marks stretchable
 * regions. detectChunks scans the top row and left column for runs of opaque black, and
 * stripBorder cuts the border away. buildChunkBuffer then packs those runs into the byte array
 * NinePatchDrawable takes as its chunk. Span coordinates refer to the stripped image, since each
 * start is shifted back by the one border pixel.
 */
package com.dallaza.gamecard.impl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class NinePatchHelper {

    /**
     * Chunks must be detected before stripping, because the marker pixels live in the border that
     * stripBorder removes.
     */
    public static NinePatchDrawable createNinePatch(Resources resources, Bitmap bitmap) {

        NinePatchChunks chunks = detectChunks(bitmap);
        Bitmap src = stripBorder(bitmap);
        return createNinePatchDrawable(resources, src,
                chunks.horizontal, chunks.vertical, null);
    }

    public static NinePatchDrawable createNinePatchDrawable(Resources resources, Bitmap src,
                                                            List<Span> horizontalChunks, List<Span> verticalChunks, String name) {
        ByteBuffer chunks = buildChunkBuffer(horizontalChunks, verticalChunks);
        // An empty Rect supplies zero padding on every side.
        Rect nullRect = new Rect();
        return new NinePatchDrawable(resources, src, chunks.array(), nullRect, name);
    }

    private static ByteBuffer buildChunkBuffer(List<Span> horizontalChunks, List<Span> verticalChunks) {
        // Size is 32 header bytes, 8 bytes per span in each list (start and end ints), and 36
        // bytes for nine color ints. For example, one span in each list gives 32 + 8 + 8 + 36 = 84
        // bytes. The div counts are twice the span counts because each span contributes two
        // values.
        ByteBuffer chunks = ByteBuffer.allocate(32 + 8 * horizontalChunks.size() + 8 * verticalChunks.size() + 36).order(ByteOrder.nativeOrder());
        // Header: flag, div counts and color count, followed by zeroed offsets and padding
        chunks.put((byte) 0x01)
                .put((byte) (2 * horizontalChunks.size())).put((byte) (2 * verticalChunks.size()))
                .put((byte) 0x09)
                .putInt(0)
                .putInt(0)
                .putInt(0)
                .putInt(0)
                .putInt(0)
                .putInt(0)
                .putInt(0);
        // Horizontal divs precede vertical ones, matching the order of the counts written in the
        // header.
        for (Span chunk : horizontalChunks) {
            chunks.putInt(chunk.start).putInt(chunk.end);
        }
        for (Span chunk : verticalChunks) {
            chunks.putInt(chunk.start).putInt(chunk.end);
        }
        // One color entry for each of the nine regions
        chunks.putInt(1)
                .putInt(1)
                .putInt(1)
                .putInt(1)
                .putInt(1)
                .putInt(1)
                .putInt(1)
                .putInt(1)
                .putInt(1);
        return chunks;
    }

    public static NinePatchChunks detectChunks(Bitmap src) {
        int srcw = src.getWidth();
        int srch = src.getHeight();
        List<Span> horizontal = new ArrayList<Span>();
        // -1 means no run is open; otherwise it holds the open run's start, already shifted into
        // stripped coordinates.
        int xleft = -1;
        // Columns 0 and srcw-1 are corners, so only the inner part of the top row is scanned.
        for (int x = 1; x < srcw - 1; x++) {
            int c = src.getPixel(x, 0);
            int a = Color.alpha(c);
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);

            // Only fully opaque pure black counts as a marker; any other pixel closes an open run.
            if (a == 255 && r == 0 && g == 0 && b == 0) {
                if (xleft == -1) {
                    xleft = x - 1;
                }
            } else {
                if (xleft != -1) {
                    Span s = new Span();
                    s.start = xleft;
                    // Example: marker pixels at x=3..5 give start 2 and end 5 once x=6 is reached,
                    // which is stripped columns 2 to 4 with end exclusive.
                    s.end = (x - 1);
                    horizontal.add(s);
                    xleft = -1;
                }
            }
        }
        // A run touching the last inner column is closed here with end srcw-2, the stripped width.
        if (xleft != -1) {
            Span s = new Span();
            s.start = xleft;
            s.end = (srcw - 2);
            horizontal.add(s);
        }
        // debug
        for (Span s : horizontal) {
            System.out.println("(" + s.start + "," + s.end + ")");
        }
        List<Span> vertical = new ArrayList<Span>();
        int ytop = -1;
        // The left column is scanned the same way to produce vertical spans.
        for (int y = 1; y < srch - 1; y++) {
            int c = src.getPixel(0, y);
            int a = Color.alpha(c);
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);

            if (a == 255 && r == 0 && g == 0 && b == 0) {
                if (ytop == -1) {
                    ytop = y - 1;
                }
            } else {
                if (ytop != -1) {
                    Span s = new Span();
                    s.start = ytop;
                    s.end = (y - 1);
                    vertical.add(s);
                    ytop = -1;
                }
            }
        }
        if (ytop != -1) {
            Span s = new Span();
            s.start = ytop;
            s.end = (srch - 2);
            vertical.add(s);
        }
        // debug
        for (Span s : vertical) {
            System.out.println("(" + s.start + "," + s.end + ")");
        }
        NinePatchChunks chunks = new NinePatchChunks();
        chunks.horizontal = horizontal;
        chunks.vertical = vertical;
        return chunks;
    }

    public static Bitmap stripBorder(Bitmap bitmap) {
        // Drops one pixel on each edge; a bitmap narrower or shorter than 3 pixels gives a
        // non-positive size, which createBitmap rejects.
        return Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
    }

    /**
     * One marked run, with start inclusive and end exclusive, in stripped-image pixels.
     */
    public static class Span {

        public int start;
        public int end;
    }

    /**
     * Pairs the spans from the top row (horizontal) with those from the left column (vertical).
     */
    public static class NinePatchChunks {

        public List<Span> horizontal;
        public List<Span> vertical;
    }
}
