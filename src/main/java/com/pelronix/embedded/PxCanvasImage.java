/*
 * Holds one bitmap built from raw pixel bytes, keyed by an id handed out by PxCanvasMgr.
 * InitImageByRawData allocates the bitmap and a matching color buffer. UpdateImage refills both,
 * so it requires that call to have run first.
 */
package com.pelronix.embedded;

import android.graphics.Bitmap;

public class PxCanvasImage
{
    public int InitImageByData(byte[] data)
    {
        return 0;
    }

    /**
     * Expects pxData to hold at least width * height * 4 bytes, four per pixel in red, green,
     * blue, alpha order. For example, bytes 0x10, 0x20, 0x30, 0xFF become ARGB 0xFF102030.
     */
    public int InitImageByRawData(int iWidth, int iHeight, int iPXFormat, int iAlphaMode, byte[] pxData)
    {
        mWidth = iWidth;
        mHeight = iHeight;

        mColorBuffer = new int[iWidth * iHeight];
        mBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        mBitmap.setHasAlpha(true);

        int itrLen = mWidth * mHeight * 4;
        int cr;
        for (int i = 0; i < itrLen; i+=4)
        {
            cr = PxDrawUtil.GetColor(pxData[i], pxData[i+1], pxData[i+2], pxData[i+3]);
            mColorBuffer[i / 4] = cr;
        }
        mBitmap.setPixels(mColorBuffer, 0, mWidth, 0, 0, mWidth, mHeight);
        return mBitmap != null ? 1 : 0;
    }

    public int UpdateImage(int type, byte[] pxData)
    {
        // Reuses the size and buffer from the last InitImageByRawData, so pxData must match that
        // size.
        int itrLen =  mWidth * mHeight * 4;
        int cr;
        for (int i = 0; i < itrLen; i+=4)
        {
            cr = PxDrawUtil.GetColor(pxData[i], pxData[i+1], pxData[i+2], pxData[i+3]);
            mColorBuffer[i / 4] = cr;
        }
        mBitmap.setPixels(mColorBuffer, 0, mWidth, 0, 0, mWidth, mHeight);
        return mBitmap != null ? 1 : 0;
    }


    public PxCanvasImage(int id, String imgUrl)
    {
        mImageId = id;
    }

    private int [] mColorBuffer;
    private Bitmap mBitmap = null;
    private int mImageId = 0;
    private int mWidth = 0;
    private int mHeight = 0;

    public Boolean IsImageExternal()
    {
        return false;
    }

    public int GetId()
    {
        return mImageId;
    }

    public String ImageUrl()
    {
        return "";
    }

    /**
     * Reports 10 while no bitmap exists, that is before initialisation or after Clear;
     * GetImageHeight does the same.
     */
    public int GetImageWidth()
    {
        return mBitmap != null ? mBitmap.getWidth() : 10;
    }

    public int GetImageHeight()
    {
        return mBitmap != null ? mBitmap.getHeight() : 10;
    }
    
    public Bitmap GetBitmap()
    {
        return mBitmap;
    }

    /**
     * Recycles the bitmap but keeps the stored size and color buffer. UpdateImage needs a new
     * InitImageByRawData after this.
     */
    public void Clear()
    {
        if (mBitmap != null && !mBitmap.isRecycled())
        {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
