/*
 * Decodes a filled-rectangle command (transform, rectangle, one color and eight radii: 28+16+4+32
 * = 80 bytes) and paints it. Corners are rounded when either of the first two radii is positive
 * and the device runs API 21 or later.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.pelronix.embedded.PxCanvas;
import com.pelronix.embedded.PxLog;

public class PxDrawFillRect extends PxDrawBase implements PxDrawItemBase {
    private Matrix  mMatrix = new Matrix();
    private Rect    mRect = new Rect();
    private RectF   mRectF = new RectF();
    private Paint   mPaint = new Paint();

    private float[] mRadius = new float[]{0,0,0,0,0,0,0,0};
    private int     mColor = 0;

    private boolean HasRadius() {
        return mRadius[0] > 0 || mRadius[1] > 0;
    }

    private boolean SupportRadius() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Draws from mRectF, so OnDraw must map it first; radii 0 and 1 are the x and y corner radii.
     */
    private void DrawRect(Canvas canvas) {
        if (HasRadius() && SupportRadius()) {
            // Anti-aliasing set here stays on for later plain rectangles drawn by this object.
            mPaint.setAntiAlias(true);
            canvas.drawRoundRect(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom, mRadius[0], mRadius[1], mPaint);
        } else {
            canvas.drawRect(mRectF, mPaint);
        }
    }

    @Override
    public int OnDraw(Canvas canvas) {
        // A zero-size rectangle, including the empty one before any UpdateData, draws nothing.
        if (mRect.width() == 0 || mRect.height() == 0) return 0;
        try {
            canvas.save();

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
            mRectF.set(mRect);
            mMatrix.mapRect(mRectF);
            DrawRect(canvas);

            canvas.restore();
        } catch (Exception e) {
            PxLog.Error(String.format("FillRect err: %s", e.getMessage()));
        }
        return 0;
    }

    @Override
    public int UpdateData(byte[] data, int offset) {
        Reset(offset);

        ParseMatrix(mMatrix, data);
        ParseRect(mRect, data);

        mColor = ParseColor(data);
        ParseRadius(mRadius, data);

        return GetOffsetLength();
    }

    @Override
    public int Type() {
        return PxCanvas.EPxDrawCMD_FillRect;
    }
}
