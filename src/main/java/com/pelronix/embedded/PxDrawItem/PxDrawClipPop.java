/*
 * Ends a clip scope by restoring the canvas to its last saved state; it carries no payload, so
 * UpdateData reads nothing and reports zero bytes.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;

import com.pelronix.embedded.PxCanvas;
import com.pelronix.embedded.PxLog;

public class PxDrawClipPop implements PxDrawItemBase {
    @Override
    public int OnDraw(Canvas canvas) {
        try {
            canvas.restore();
        } catch (Exception e) {
            PxLog.Error(String.format("ClipPop err: %s", e.getMessage()));
        }
        return 0;
    }

    @Override
    public int UpdateData(byte[] data, int offset) {
        return 0;
    }

    @Override
    public int Type() {
        return PxCanvas.EPxDrawCMD_ClipPop;
    }
}
