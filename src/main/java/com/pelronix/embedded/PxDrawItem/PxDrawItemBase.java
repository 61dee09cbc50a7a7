/*
 * Contract for draw commands: report the type, parse the bytes, draw.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;

public interface PxDrawItemBase {
    int Type();
    int UpdateData(byte[] arrayData, int offset);
    int OnDraw(Canvas canvas);
}
