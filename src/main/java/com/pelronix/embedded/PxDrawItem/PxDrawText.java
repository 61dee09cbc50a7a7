/*
 * Draws one text string. UpdateData checks the remaining length, then parses the string length,
 * font id, matrix, string bytes, color, text rect and a float from the buffer. OnDraw gets a Paint
 * for the font id from PxCanvasMgr, maps the text rect through the matrix, and draws the text at
 * the rect's left edge and top plus the font offset.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pelronix.embedded.PxCanvas;
import com.pelronix.embedded.PxCanvasFont;
import com.pelronix.embedded.PxCanvasMgr;
import com.pelronix.embedded.PxLog;

import java.util.Arrays;

public class PxDrawText extends PxDrawBase implements PxDrawItemBase {
    private Matrix mMatrix = new Matrix();
    private Rect mTextRect = new Rect();
    private RectF mTextRectF = new RectF();
    private String mDrawText = "";
    private int mColor = 0;
    private int mFontId = 0;
    private float mBlur = 0;
    private float mTextOffset = 0;

    @Override
    public int OnDraw(Canvas canvas) {
        try {
            Paint paint = GetPaintByFontId();
            if (paint != null) {
                canvas.save();
                mTextRectF.set(mTextRect);
                mMatrix.mapRect(mTextRectF);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mColor);
                // The baseline is the mapped top plus mTextOffset. The offset is updated only when
                // the font id resolves, so with the default font it keeps its prior value (0 at
                // first).
                canvas.drawText(mDrawText, mTextRectF.left, mTextRectF.top + mTextOffset, paint);
                canvas.restore();
            }

        } catch (Exception e) {
            PxLog.Error(String.format("DrawText err: %s", e.getMessage()));
        }

        return 0;
    }

    @Override
    public int UpdateData(byte[] arrayData, int offset) {

        // More than 61 bytes must remain after offset; otherwise the method logs and returns 10
        // without parsing, and the fields keep their earlier values.
        int nLength = arrayData.length - offset;
        if (!ValidLen(nLength)) {
            PxLog.Error("Draw Text Error len:" + arrayData.length);
            return 10;
        }

        Reset(offset);

        int strLen = ParseInt(arrayData);
        mFontId = ParseInt(arrayData);
        ParseMatrix(mMatrix, arrayData);
        // The bytes are decoded with the platform default charset. When the string would run past
        // the array, mDrawText keeps its old value, but mOffset still advances by strLen so the
        // later fields are read from their expected positions.
        if (mOffset + strLen < arrayData.length) {
            byte[] utf8_out = Arrays.copyOfRange(arrayData, mOffset, mOffset + strLen);
            mDrawText = new String(utf8_out);
        } else {
            PxLog.Error("DrawText parse errror  29 + strLen:" + (mOffset + strLen) + " < data.length:" + arrayData.length);
        }

        // With mOffset at 40 and strLen 5, the string spans bytes 40..44 and the color is read
        // from 45.
        mOffset += strLen;
        mColor = ParseColor(arrayData);
        ParseRect(mTextRect, arrayData);
        mBlur = ParseFloat(arrayData);

        return GetOffsetLength();
    }


    /**
     * Falls back to the default font's Paint when the id is unknown, so OnDraw always gets a font
     * to draw with.
     */
    private Paint GetPaintByFontId() {
        PxCanvasFont canvasFont = PxCanvasMgr.Ptr().GetFontById(mFontId);
        if (null != canvasFont) {
            mTextOffset = canvasFont.GetOffset();
            return canvasFont.GetFontPaint();
        } else {
            return PxCanvasMgr.Ptr().GetDefaultFont().GetFontPaint();
        }
    }

    private boolean ValidLen(int nLength) {
        return nLength > 61;
    }


    @Override
    public int Type() {
        return PxCanvas.EPxDrawCMD_DrawText;
    }

}
