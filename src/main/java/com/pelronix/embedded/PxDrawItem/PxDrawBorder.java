/*
 * Decodes a border command into a transform, a rectangle, per-side widths and colors, and corner
 * radii. It picks one of three drawing styles from that data and strokes the border on a canvas.
 * OnDraw draws nothing until UpdateData has filled the rectangle, because a new Rect is empty and
 * OnDraw returns early on zero size. The Matrix, Rect, RectF and Paint are reused on every call
 * rather than allocated.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.pelronix.embedded.PxCanvas;
import com.pelronix.embedded.PxDrawUtil;
import com.pelronix.embedded.PxLog;

public class PxDrawBorder extends PxDrawBase implements PxDrawItemBase {
    private Matrix      mMatrix = new Matrix();
    private Rect        mRect = new Rect();
    private RectF       mRectF = new RectF();
    private Paint       mPaint = new Paint();

    /**
     * Indexes 0..3 are used as left, top, right and bottom in the Colorful branch; Simple and
     * Round use only index 0.
     */
    private int[]       mWidths = new int[]{0,0,0,0};
    private int[]       mColors = new int[]{0,0,0,0};

    /**
     * Only entries 0 and 1 are read in this class, as the x and y corner radius.
     */
    private float[]     mRadius = new float[]{0,0,0,0,0,0,0,0};
    private BorderType  mBorderType = BorderType.Simple;

    /**
     * True when either of the first two radii is positive; zero or negative values count as no
     * radius.
     */
    private boolean HasRadius() {
        return mRadius[0] > 0 || mRadius[1] > 0;
    }

    /**
     * Tied to API 21, where Canvas.drawRoundRect taking four float coordinates became available.
     */
    private boolean SupportRoundBorder() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public int OnDraw(Canvas canvas) {
        // The size check uses the untransformed rectangle.
        if (mRect.width() == 0 || mRect.height() == 0) return 0;

        try {
            canvas.save();

            mRectF.set(mRect);
            // mapRect replaces mRectF with the bounding box of the transformed rectangle, so a
            // rotation yields an axis-aligned box.
            mMatrix.mapRect(mRectF);
            mPaint.setStyle(Paint.Style.STROKE);

            // Strokes are centered on the path, so the box is inset by half the width to keep the
            // stroke inside it: width 4 with left 0 puts the path at 2 and paints 0..4. For Round
            // or Simple with width 0 at index 0, nothing is drawn.
            if (mBorderType == BorderType.Round && SupportRoundBorder() && mWidths[0] > 0) {
                float halfWidth = mWidths[0]/2.0f;

                mPaint.setStrokeWidth(mWidths[0]);
                mPaint.setColor(mColors[0]);
                // Anti-aliasing is turned on here and never turned off, so it persists for later
                // draws by this object.
                mPaint.setAntiAlias(true);

                canvas.drawRoundRect(mRectF.left + halfWidth,
                        mRectF.top + halfWidth,
                        mRectF.right - halfWidth,
                        mRectF.bottom - halfWidth,
                        mRadius[0],
                        mRadius[1],
                        mPaint);
            } else if (mBorderType == BorderType.Simple && mWidths[0] > 0) {
                float halfWidth = mWidths[0]/2.0f;

                mPaint.setStrokeWidth(mWidths[0]);
                mPaint.setColor(mColors[0]);

                canvas.drawRect(mRectF.left + halfWidth,
                        mRectF.top + halfWidth,
                        mRectF.right - halfWidth,
                        mRectF.bottom - halfWidth,
                        mPaint);
            } else if (mBorderType == BorderType.Colorful) {
                // Each side is drawn only if its width is positive, using its own width and color.
                // The lines span the full box edge, so adjacent sides overlap at the corners.
                float halfWidth;

                // left
                if (mWidths[0] > 0) {
                    halfWidth = mWidths[0]/2.0f;
                    mPaint.setStrokeWidth(mWidths[0]);
                    mPaint.setColor(mColors[0]);
                    canvas.drawLine(mRectF.left + halfWidth,
                            mRectF.top,
                            mRectF.left+halfWidth,
                            mRectF.top+mRectF.height(),
                            mPaint);
                }

                // top
                if (mWidths[1] > 0) {
                    halfWidth = mWidths[1]/2.0f;
                    mPaint.setStrokeWidth(mWidths[1]);
                    mPaint.setColor(mColors[1]);
                    canvas.drawLine(mRectF.left, mRectF.top + halfWidth,
                            mRectF.left + mRectF.width(), mRectF.top + halfWidth,
                            mPaint);
                }

                // right
                if (mWidths[2] > 0) {
                    halfWidth = mWidths[2]/2.0f;
                    mPaint.setStrokeWidth(mWidths[2]);
                    mPaint.setColor(mColors[2]);
                    canvas.drawLine(mRectF.left - halfWidth + mRectF.width(), mRectF.top,
                            mRectF.left + mRectF.width() - halfWidth, mRectF.top + mRectF.height(),
                            mPaint);
                }

                // bottom
                if (mWidths[3] > 0) {
                    halfWidth = mWidths[3]/2.0f;
                    mPaint.setStrokeWidth(mWidths[3]);
                    mPaint.setColor(mColors[3]);
                    canvas.drawLine(mRectF.left, mRectF.top - halfWidth + mRectF.height(),
                            mRectF.left + mRectF.width(), mRectF.top - halfWidth + mRectF.height(),
                            mPaint);
                }
            }

            canvas.restore();
        } catch (Exception e) {
            PxLog.Error(String.format("Draw Border err: %s", e.getMessage()));
        }
        return 0;
    }

    /**
     * Rounded corners win when supported, even if the sides differ. Otherwise any difference that
     * HasDiffElement reports among the four widths or four colors chooses per-side drawing.
     * Otherwise the result is Simple.
     */
    private void SelectBorderType() {
        if (HasRadius() && SupportRoundBorder()) {
            mBorderType = BorderType.Round;
        } else if (PxDrawUtil.HasDiffElement(mWidths, 4)
                || PxDrawUtil.HasDiffElement(mColors, 4)) {
            mBorderType = BorderType.Colorful;
        } else {
            mBorderType = BorderType.Simple;
        }
    }

    @Override
    public int UpdateData(byte[] data, int offset) {
        // Fields must be parsed in exactly this order to match the stream; the payload totals
        // 28+16+16+4+16+32 = 112 bytes, which is returned.
        Reset(offset);

        ParseMatrix(mMatrix, data);
        ParseRect(mRect, data);
        ParseWidth(mWidths, data);
        ParseLineType(data);
        ParseColor(mColors, data);
        ParseRadius(mRadius, data);
        // Must run after widths, colors and radii are parsed, since the choice reads them.
        SelectBorderType();

        return GetOffsetLength();
    }

    @Override
    public int Type() {
        return PxCanvas.EPxDrawCMD_DrawBorder;
    }
}
