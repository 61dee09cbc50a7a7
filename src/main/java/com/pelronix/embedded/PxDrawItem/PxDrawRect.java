/*
 * Rect command whose OnDraw draws nothing and whose UpdateData reads no bytes and returns the
 * fixed value 69 for any offset.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;

import com.pelronix.embedded.PxCanvas;

public class PxDrawRect implements PxDrawItemBase{


    @Override
    public int OnDraw(Canvas canvas) {
        return 0;
    }

    @Override
    public int Type() {
        return PxCanvas.EPxDrawCMD_DrawRect;
    }

    @Override
    public int UpdateData(byte[] arrayData, int offset) {
        return 69;
    }
}
