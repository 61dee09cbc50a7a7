/*
 * Draws one stroked line. UpdateData parses a matrix, stroke width, type code, color and two
 * endpoints from the byte buffer and packs the endpoints into mPoints. OnDraw maps those points
 * through the matrix and strokes a line between them.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.pelronix.embedded.PxCanvas;
import com.pelronix.embedded.PxLog;

public class PxDrawLine extends PxDrawBase implements PxDrawItemBase {
    private Matrix mMatrix = new Matrix();
    private Paint mPaint = new Paint();
    private float mPointStart[] = {0, 0};
    private float mPointEnd[] = {0, 0};
    private float mPoints[] = new float[4];
    private float mMappedPoints[] = new float[4];

    private int mColor = 0;
    private int mWidth = 0;
    private int mType = 0;

    @Override
    public int OnDraw(Canvas canvas) {
        // On Android a stroke width of 0 means a hairline, so this check makes a width of 0 draw
        // nothing at all.
        if (mWidth == 0) return 0;

        try {
            canvas.save();
            // Maps into a separate array, so every draw starts again from the stored points.
            mMatrix.mapPoints(mMappedPoints, mPoints);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mWidth);
            mPaint.setColor(mColor);
            canvas.drawLine(mMappedPoints[0], mMappedPoints[1], mMappedPoints[2], mMappedPoints[3], mPaint);
            canvas.restore();
        } catch (Exception e) {
            PxLog.Error(String.format("DrawLine err: %s", e.getMessage()));

        }
        return 0;
    }

    @Override
    public int UpdateData(byte[] arrayData, int offset) {

        Reset(offset);

        ParseMatrix(mMatrix, arrayData);
        mWidth = ParseInt(arrayData);
        mType = ParseInt(arrayData);
        mColor = ParseColor(arrayData);

        ParsePoint(mPointStart, arrayData);
        ParsePoint(mPointEnd, arrayData);

        // Packed as x0, y0, x1, y1, the layout that both mapPoints and drawLine index.
        mPoints[0] = mPointStart[0];
        mPoints[1] = mPointStart[1];
        mPoints[2] = mPointEnd[0];
        mPoints[3] = mPointEnd[1];

        return GetOffsetLength();
    }

    @Override
    public int Type() {
        return PxCanvas.EPxDrawCMD_DrawLine;
    }
}
