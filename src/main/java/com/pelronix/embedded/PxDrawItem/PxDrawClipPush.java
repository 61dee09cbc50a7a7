/*
 * Starts a clip scope: UpdateData reads a transform and a rectangle (28+16 = 44 bytes after the
 * skipped byte), and OnDraw saves the canvas, then clips to the transformed rectangle's bounding
 * box. The save is not restored here; a later restore, such as the one PxDrawClipPop performs,
 * removes the clip.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pelronix.embedded.PxCanvas;
import com.pelronix.embedded.PxLog;

public class PxDrawClipPush extends PxDrawBase implements PxDrawItemBase {
    private Matrix mMatrix = new Matrix();
    private Rect mClipRect = new Rect();
    private RectF mClipRectF = new RectF();

    @Override
    public int OnDraw(Canvas canvas) {
        try {
            canvas.save();

            mClipRectF.set(mClipRect);
            mMatrix.mapRect(mClipRectF);

            canvas.clipRect(mClipRectF);
        } catch (Exception e) {
            PxLog.Error(String.format("ClipPush err: %s", e.getMessage()));
        }
        return 0;
    }

    @Override
    public int UpdateData(byte[] data, int offset) {
        Reset(offset);

        ParseMatrix(mMatrix, data);
        ParseRect(mClipRect, data);

        return GetOffsetLength();
    }

    @Override
    public int Type() {
        return PxCanvas.EPxDrawCMD_ClipPush;
    }
}
