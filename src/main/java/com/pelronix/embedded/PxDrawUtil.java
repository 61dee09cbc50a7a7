/*
 * Static helpers that decode little-endian ints and floats from draw command bytes and turn them
 * into Android Matrix, Rect and Point values. Also provides pairwise array checks and ARGB color
 * packing.
 */
package com.pelronix.embedded;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

public class PxDrawUtil {

    /**
     * Scratch array filled by every SetMatrix call before being copied into the target matrix.
     */
    static float sMatrix[] = new float[9];

    /**
     * Compares every pair among the first srcLen entries; fewer than two entries give false.
     */
    public static boolean HasSameElement(int src[], int srcLen)
    {
        for (int i = 0; i < srcLen; ++i)
        {
            int cur = src[i];

            for (int iNext = i + 1; iNext < srcLen; ++iNext)
            {
                if (cur == src[iNext])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any two of the first srcLen entries differ, meaning they are not all equal.
     * Fewer than two entries give false.
     */
    public static boolean HasDiffElement(int src[], int srcLen)
    {
        for (int i = 0; i < srcLen; ++i)
        {
            int cur = src[i];

            for (int iNext = i + 1; iNext < srcLen; ++iNext)
            {
                if (cur != src[iNext])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assembles four bytes from offset in little-endian order; bytes 00 00 80 3F give bits
     * 0x3F800000, which is 1.0f.
     */
    public static float GetFloat(byte[] data, int offset)
    {
        int buf = 0;
        buf |= data[offset] & 0xff;
        buf |= (data[offset + 1] & 0xff) << 8;
        buf |= (data[offset + 2] & 0xff) << 16;
        buf |= (data[offset + 3] & 0xff) << 24;
        return Float.intBitsToFloat(buf);
    }

    public static int GetInt(byte[] data, int offset)
    {
        int buf = 0;
        buf |= data[offset] & 0xff;
        buf |= (data[offset + 1] & 0xff) << 8;
        buf |= (data[offset + 2] & 0xff) << 16;
        buf |= (data[offset + 3] & 0xff) << 24;
        return buf;
    }

    /**
     * Reads six floats (24 bytes) in the order scaleX, skewY, skewX, scaleY, translateX,
     * translateY. It fixes the perspective row to 0, 0, 1, so the matrix stays affine.
     */
    public static void SetMatrix(Matrix out, byte[] data, int offset)
    {
        sMatrix[Matrix.MSCALE_X] = GetFloat(data, offset);
        offset += 4;

        sMatrix[Matrix.MSKEW_Y] = GetFloat(data, offset);
        offset += 4;

        sMatrix[Matrix.MSKEW_X] = GetFloat(data, offset);
        offset += 4;

        sMatrix[Matrix.MSCALE_Y] = GetFloat(data, offset);
        offset += 4;

        sMatrix[Matrix.MTRANS_X] = GetFloat(data, offset);
        offset += 4;

        sMatrix[Matrix.MTRANS_Y] = GetFloat(data, offset);
        offset += 4;

        sMatrix[Matrix.MPERSP_0] = 0;
        sMatrix[Matrix.MPERSP_1] = 0;
        sMatrix[Matrix.MPERSP_2] = 1.0f;

        out.setValues(sMatrix);
    }

    /**
     * Reads x, y, width and height as floats, truncating each to int before adding. For example,
     * 10.7, 20, 30.9, 40 give left 10, top 20, right 40, bottom 60.
     */
    public static void SetRect(Rect rect, byte[] data, int offset)
    {
        int nLeftX = (int) GetFloat(data, offset);
        offset += 4;
        int nTopY = (int)GetFloat(data, offset);
        offset += 4;
        int nRightX = (int)GetFloat(data, offset) + nLeftX;
        offset += 4;
        int nBottomY = (int)GetFloat(data, offset) + nTopY;
        offset += 4;

        rect.set(nLeftX, nTopY, nRightX, nBottomY);
    }

    public static void SetPoint(Point pot, byte[] data, int offset)
    {
        int x = (int)GetFloat(data, offset);
        offset += 4;
        int y = (int)GetFloat(data, offset);
        offset += 4;
        pot.set(x, y);
    }

    /**
     * Repacks RGBA bytes into Android's ARGB int. Masking with 0xff stops bytes above 127 from
     * sign-extending into the other channels.
     */
    public static int GetColor(byte r, byte g, byte b, byte a)
    {
        return (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }


}
