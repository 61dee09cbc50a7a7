/*
 * Draws one image command onto an Android Canvas. UpdateData reads, in order, the image id,
 * transform matrix, destination and source rects, repeat mode, an unread integer, slice insets,
 * color and corner radii from the byte buffer through the PxDrawBase parse helpers, then fetches
 * the bitmap by id from PxCanvasMgr. OnDraw maps the destination through the matrix and may clip
 * it to a rounded rect. It then uses DrawSliceImage when all four slice insets are nonzero, or
 * DrawNormalImage otherwise. Both paths send every bitmap blit through DrawOneImage. UpdateData
 * must run before OnDraw, because nothing is drawn while mBitmap is null.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.pelronix.embedded.PxCanvas;
import com.pelronix.embedded.PxCanvasImage;
import com.pelronix.embedded.PxCanvasMgr;
import com.pelronix.embedded.PxLog;

public class PxDrawImage extends PxDrawBase implements PxDrawItemBase {

    /**
     * Set only by UpdateData when the image id resolves; OnDraw skips all drawing while this is
     * null or recycled.
     */
    private Bitmap mBitmap = null;
    /**
     * Applied only to the destination rect through mapRect, so the bitmap is drawn into the mapped
     * axis-aligned bounds rather than being transformed itself.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * Parsed integer destination; pxDstRectF below is rebuilt from it and then mapped on every
     * OnDraw, and both draw paths read only the mapped copy.
     */
    private Rect pxDstRect = new Rect();
    private RectF pxDstRectF = new RectF();

    /**
     * Region of the bitmap to read, in bitmap pixels; slice insets are measured inward from its
     * edges.
     */
    private Rect pxSrcRect = new Rect();
    /**
     * Scratch rects that each draw step overwrites; the tiling branch of DrawOneImage also
     * overwrites them while it loops.
     */
    private Rect pxTempDstRect = new Rect();
    private Rect pxTempSrcRect = new Rect();
    private Paint mPaint = new Paint();
    Path mClipPath = new Path();
    SliceImage mSliceImage = new SliceImage();
    /**
     * Eight values filled by ParseRadius; only [0] and [1] are read, as the x and y radius for all
     * four corners, and [0] > 0 turns the clip on.
     */
    private float mRadius[] = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

    private int mImageId = 0;//图片Id
    private int mColor = 0;//设置颜色，背景为透明时可体现
    private int mRepeat = 0;
    private int mAttachment = 0;
    private boolean mIsSliceImage = false;

    /**
     * Full bitmap size, cached in UpdateData; the tiling modes of DrawNormalImage use it as the
     * tile source, so each tile reads the whole bitmap rather than pxSrcRect.
     */
    private int mSizeWidth = 0;
    private int mSizeHeight = 0;


    /**
     * Gates the float-coordinate Path.addRoundRect overload used in OnDraw, which needs API 21
     * (Lollipop).
     */
    private boolean SupportRadius() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * Slice mode needs all four insets nonzero; with sliceTopX=10, sliceTopY=10, sliceBottomX=0,
     * sliceBottomY=10 the normal path is taken instead.
     */
    private boolean IsSliceValid() {
        return mSliceImage.sliceTopX != 0 && mSliceImage.sliceTopY != 0
                && mSliceImage.sliceBottomX != 0 && mSliceImage.sliceBottomY != 0;
    }


    /**
     * NoRepeat scales srcRect into dstRect in one call. Any other type tiles srcRect at its
     * natural size across dstRect in both directions, and the clip cuts off the overhang.
     */
    private void DrawOneImage(Canvas canvas, Rect dstRect, Rect srcRect, ImageRepeatType repeatType) {

        if (repeatType == ImageRepeatType.NoRepeat) {
            canvas.drawBitmap(mBitmap, srcRect, dstRect, mPaint);
        } else {

            canvas.save();
            canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
            // Integer division plus one tile: dst width 100 with src width 30 gives 100/30=3, +1 =
            // 4 tiles covering 120 px. A src width of 0 throws ArithmeticException, which OnDraw
            // catches.
            int needRepeatX = (int) Math.floor(dstRect.width() / (srcRect.width())) + 1;
            int needRepeatY = (int) Math.floor(dstRect.height() / (srcRect.height())) + 1;

            for (int row = 0; row < needRepeatY; ++row) {

                for (int col = 0; col < needRepeatX; ++col) {

                    int tempLeft = dstRect.left + srcRect.width() * col;
                    int tempTop = dstRect.top + srcRect.height() * row;
                    pxTempDstRect.set(tempLeft, tempTop, tempLeft + srcRect.width(), tempTop + srcRect.height());

                    // The recursive call uses NoRepeat, so it draws at once and never recurses
                    // further.
                    pxTempSrcRect.set(srcRect.left, srcRect.top, srcRect.left + srcRect.width(), srcRect.top + srcRect.height());
                    this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);

                }
            }

            canvas.restore();
        }
    }

    /**
     * Nine-slice draw: sliceTopX and sliceBottomX are used as the left and right inset widths,
     * sliceTopY and sliceBottomY as the top and bottom heights. The four corners are copied 1:1,
     * the edges between them are stretched or tiled, and the center is drawn only in Fill model.
     */
    private void DrawSliceImage(Canvas canvas) {

        //左上
        float topWidth = mSliceImage.sliceTopX;
        float topHeight = mSliceImage.sliceTopY;

        // Clamping crops rather than scales: a destination 8 px wide with a 10 px inset draws 8
        // px, and the source is cut to the same 8 px.
        if (pxDstRectF.width() < topWidth) {
            topWidth = pxDstRectF.width();
        }

        if (pxDstRectF.height() < topHeight) {
            topHeight = pxDstRectF.height();
        }

        pxTempDstRect.set((int) pxDstRectF.left, (int) pxDstRectF.top, (int) (pxDstRectF.left + topWidth), (int) (pxDstRectF.top + topHeight));
        pxTempSrcRect.set(pxSrcRect.left, pxSrcRect.top, (int) (pxSrcRect.left + topWidth), (int) (pxSrcRect.top + topHeight));
        this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);

        //右上
        float rightWidth = mSliceImage.sliceBottomX;
        float rightHeight = mSliceImage.sliceTopY;

        if (pxDstRectF.width() < rightWidth) {
            rightWidth = pxDstRectF.width();
        }

        if (pxDstRectF.height() < rightHeight) {
            rightHeight = pxDstRectF.height();
        }

        // Anchored to the right edge. The source start stays sliceBottomX in from the source's
        // right edge even when clamped, so src right 100 and inset 20 read from 80, and a clamped
        // width of 8 reads 80..88.
        int rightStartX = (int) (pxDstRectF.left + pxDstRectF.width() - rightWidth);
        int rightStartY = (int) pxDstRectF.top;
        int rightSrcStartX = pxSrcRect.left + pxSrcRect.width() - mSliceImage.sliceBottomX;
        int rightSrcStartY = pxSrcRect.top;
        pxTempDstRect.set(rightStartX, rightStartY, (int) (rightStartX + rightWidth), (int) (rightStartY + rightHeight));
        pxTempSrcRect.set(rightSrcStartX, rightSrcStartY, (int) (rightSrcStartX + rightWidth), (int) (rightSrcStartY + rightHeight));
        this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);

        //左下
        float leftWidth = mSliceImage.sliceTopX;
        float leftHeight = mSliceImage.sliceBottomY;
        if (pxDstRectF.width() < leftWidth) {
            leftWidth = pxDstRectF.width();
        }

        if (pxDstRectF.height() < leftHeight) {
            leftHeight = pxDstRectF.height();
        }

        int leftStartX = (int) pxDstRectF.left;
        int leftStartY = (int) (pxDstRectF.top + pxDstRectF.height() - leftHeight);
        int leftSrcStartX = pxSrcRect.left;
        int leftSrcStartY = pxSrcRect.top + pxSrcRect.height() - mSliceImage.sliceBottomY;
        pxTempDstRect.set(leftStartX, leftStartY, (int) (leftStartX + leftWidth), (int) (leftStartY + leftHeight));
        pxTempSrcRect.set(leftSrcStartX, leftSrcStartY, (int) (leftSrcStartX + leftWidth), (int) (leftSrcStartY + leftHeight));
        this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);


        //右下
        float botRightWidth = mSliceImage.sliceBottomX;
        float botRightHeight = mSliceImage.sliceBottomY;
        if (pxDstRectF.width() < botRightWidth) {
            botRightWidth = pxDstRectF.width();
        }

        if (pxDstRectF.height() < botRightHeight) {
            botRightHeight = pxDstRectF.height();
        }

        int rightBotStartX = (int) (pxDstRectF.left + pxDstRectF.width() - botRightWidth);
        int rightBotStartY = (int) (pxDstRectF.top + pxDstRectF.height() - botRightHeight);
        int rightBotSrcStartX = pxSrcRect.left + pxSrcRect.width() - mSliceImage.sliceBottomX;
        int rightBotSrcStartY = pxSrcRect.top + pxSrcRect.height() - mSliceImage.sliceBottomY;
        pxTempDstRect.set(rightBotStartX, rightBotStartY, (int) (rightBotStartX + botRightWidth), (int) (rightBotStartY + botRightHeight));
        pxTempSrcRect.set(rightBotSrcStartX, rightBotSrcStartY, (int) (rightBotSrcStartX + botRightWidth), (int) (rightBotSrcStartY + botRightHeight));
        this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);

        // Worked example: dest width 200, src width 60, insets 10 and 20 give centerWidth 170 and
        // srcCenterWidth 30. Stretch scales the 30 px strip to 170 px; otherwise DrawOneImage
        // tiles it 170/30+1 = 6 times.
        float centerWidth = pxDstRectF.width() - mSliceImage.sliceTopX - mSliceImage.sliceBottomX;
        float srcCenterWidth = pxSrcRect.width() - mSliceImage.sliceTopX - mSliceImage.sliceBottomX;

        float centerHeight = pxDstRectF.height() - mSliceImage.sliceTopY - mSliceImage.sliceBottomY;
        float srcCenterHeight = pxSrcRect.height() - mSliceImage.sliceTopY - mSliceImage.sliceBottomY;

        // Top and bottom edges are drawn only when the corners leave space between them. New Rects
        // are passed because the tiling branch of DrawOneImage overwrites the scratch rects it
        // would otherwise be handed.
        if (centerWidth > 0) {
            int upoutStartX = (int) pxDstRectF.left + mSliceImage.sliceTopX;
            int upoutStartY = (int) pxDstRectF.top;
            int upsrcStartX = pxSrcRect.left + mSliceImage.sliceTopX;
            int upsrcStartY = pxSrcRect.top;
            this.DrawOneImage(canvas, new Rect(upoutStartX, upoutStartY, (int) (upoutStartX + centerWidth), upoutStartY + mSliceImage.sliceTopY), new Rect(upsrcStartX, upsrcStartY, (int) (upsrcStartX + srcCenterWidth), upsrcStartY + mSliceImage.sliceTopY), mSliceImage.repeat == PxDrawBase.BorderImageRepeatType.Stretch ? ImageRepeatType.NoRepeat : ImageRepeatType.RepeatX);


            int downoutStartX = (int) pxDstRectF.left + mSliceImage.sliceTopX;
            int downoutStartY = (int) pxDstRectF.top + (int) pxDstRectF.height() - mSliceImage.sliceBottomY;
            int downsrcStartX = pxSrcRect.left + mSliceImage.sliceTopX;
            int downsrcStartY = pxSrcRect.top + pxSrcRect.height() - mSliceImage.sliceBottomY;
            this.DrawOneImage(canvas, new Rect(downoutStartX, downoutStartY, (int) (downoutStartX + centerWidth), downoutStartY + mSliceImage.sliceBottomY), new Rect(downsrcStartX, downsrcStartY, (int) (downsrcStartX + srcCenterWidth), downsrcStartY + mSliceImage.sliceBottomY), mSliceImage.repeat == PxDrawBase.BorderImageRepeatType.Stretch ? ImageRepeatType.NoRepeat : ImageRepeatType.RepeatX);
        }

        // Left and right edges use the same rule vertically with RepeatY. The left edge is
        // sliceTopX wide and the right edge sliceBottomX wide, and both start below the top inset.
        if (centerHeight > 0) {
            int leftOutStartX = (int) pxDstRectF.left;
            int leftOutStartY = (int) pxDstRectF.top + mSliceImage.sliceTopY;
            leftSrcStartX = pxSrcRect.left;
            leftSrcStartY = pxSrcRect.top + mSliceImage.sliceTopY;
            this.DrawOneImage(canvas, new Rect(leftOutStartX, leftOutStartY, leftOutStartX + mSliceImage.sliceTopX, (int) (leftOutStartY + centerHeight)), new Rect(leftSrcStartX, leftSrcStartY, leftSrcStartX + mSliceImage.sliceTopX, (int) (leftSrcStartY + srcCenterHeight)), mSliceImage.repeat == PxDrawBase.BorderImageRepeatType.Stretch ? ImageRepeatType.NoRepeat : ImageRepeatType.RepeatY);

            int rightOutStartX = (int) pxDstRectF.left + (int) pxDstRectF.width() - mSliceImage.sliceBottomX;
            int rightOutStartY = (int) pxDstRectF.top + mSliceImage.sliceTopY;
            rightSrcStartX = pxSrcRect.left + pxSrcRect.width() - mSliceImage.sliceBottomX;
            rightSrcStartY = pxSrcRect.top + mSliceImage.sliceTopY;
            this.DrawOneImage(canvas, new Rect(rightOutStartX, rightOutStartY, rightOutStartX + mSliceImage.sliceBottomX, (int) (rightOutStartY + centerHeight)), new Rect(rightSrcStartX, rightSrcStartY, rightSrcStartX + mSliceImage.sliceBottomX, (int) (rightSrcStartY + srcCenterHeight)), mSliceImage.repeat == PxDrawBase.BorderImageRepeatType.Stretch ? ImageRepeatType.NoRepeat : ImageRepeatType.RepeatY);
        }

        // The center needs space on both axes. It is scaled (never tiled) from the source center,
        // and other models leave the middle undrawn.
        if (centerWidth > 0 && centerHeight > 0) {

            if (mSliceImage.model == PxDrawBase.BorderImageModel.Fill) {
                pxTempDstRect.set((int) pxDstRectF.left + mSliceImage.sliceTopX, (int) pxDstRectF.top + mSliceImage.sliceTopY,
                        (int) (pxDstRectF.left + centerWidth + mSliceImage.sliceTopX), (int) (pxDstRectF.top + centerHeight + mSliceImage.sliceTopY));

                pxTempSrcRect.set(pxSrcRect.left + mSliceImage.sliceTopX, pxSrcRect.top + mSliceImage.sliceTopY,
                        (int) (pxSrcRect.left + srcCenterWidth + mSliceImage.sliceTopX), (int) (pxSrcRect.top + srcCenterHeight + mSliceImage.sliceTopY));

                this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);
            }
        }
    }

    /**
     * mRepeat indexes ImageRepeatType directly; a value outside the enum range throws, which
     * OnDraw catches, logs and unwinds.
     */
    private void DrawNormalImage(Canvas canvas) {
        ImageRepeatType repeatType = ImageRepeatType.values()[this.mRepeat];
        if (repeatType == ImageRepeatType.NoRepeat) {
            // Scales pxSrcRect into the mapped destination in one blit.
            canvas.drawBitmap(mBitmap, pxSrcRect, pxDstRectF, mPaint);
        } else if (repeatType == ImageRepeatType.RepeatX) {
            {
                canvas.save();
                canvas.clipRect(pxDstRectF.left, pxDstRectF.top, pxDstRectF.right, pxDstRectF.bottom);

                // Tile height is the destination height plus pxSrcRect.top, and tile width keeps
                // the bitmap aspect ratio. For a 40x20 bitmap, a dest of 300x100 and src top 0,
                // the tiles are 200x100.
                float nRatio = (float) mSizeWidth / mSizeHeight;
                int nNewSrcHeight = (int) pxDstRectF.height() + pxSrcRect.top;
                int nNewSrcWidth = (int) (nRatio * nNewSrcHeight);
                // Two extra tiles cover the partial tile and the leftward start shift; for the
                // example above, floor(300/200)+2 = 3 tiles.
                int nRepeatXNum = (int) Math.floor(pxDstRectF.width() / nNewSrcWidth) + 2;

                // Shifts the tiling start left and up in proportion to the source offset, scaled
                // by dest height over src height. For src left 10, src height 50 and dest height
                // 100, the start moves 20 px left.
                float rHeightOffset = ((float) (pxSrcRect.left) / pxSrcRect.height()) * pxDstRectF.height();
                float rWidthoffsetFromStart = ((float) (pxSrcRect.top) / pxSrcRect.height()) * pxDstRectF.height();

                for (int nIndex = 0; nIndex < nRepeatXNum; ++nIndex) {
                    int nStartLeft = (int) (pxDstRectF.left + nIndex * nNewSrcWidth - rHeightOffset);
                    int nStartTop = (int) (pxDstRectF.top - rWidthoffsetFromStart);
                    pxTempDstRect.set(nStartLeft, nStartTop, nStartLeft + nNewSrcWidth, nStartTop + nNewSrcHeight);
                    pxTempSrcRect.set(0, 0, mSizeWidth, mSizeHeight);
                    this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);
                }

                canvas.restore();
            }
        } else if (repeatType == ImageRepeatType.RepeatY) {
            {
                canvas.save();

                canvas.clipRect(pxDstRectF.left, pxDstRectF.top, pxDstRectF.right, pxDstRectF.bottom);

                // Tile width is the destination width plus pxSrcRect.left, and the height follows
                // the aspect ratio. For a 40x20 bitmap and a dest 80 wide, the tiles are 80x40; a
                // dest 100 high gives floor(2.5)+2 = 4 tiles.
                int nNewSrcHeight = mSizeHeight;
                int nNewSrcWidth = (int) pxDstRectF.width() + pxSrcRect.left;
                nNewSrcHeight = (int) (((float) nNewSrcHeight / mSizeWidth) * nNewSrcWidth);
                int nRepeatYNum = (int) Math.floor(pxDstRectF.height() / nNewSrcHeight) + 2;
                float rHeightOffset = (float) (pxSrcRect.left) / pxSrcRect.height() * pxDstRectF.height();
                float rWidthoffsetFromStart = (float) (pxSrcRect.top) / pxSrcRect.height() * pxDstRectF.height();

                for (int nIndex = 0; nIndex < nRepeatYNum; ++nIndex) {
                    int nStartLeft = (int) (pxDstRectF.left - rHeightOffset);
                    int nStartTop = (int) (pxDstRectF.top + nIndex * nNewSrcHeight - rWidthoffsetFromStart);
                    pxTempDstRect.set(nStartLeft, nStartTop, nStartLeft + nNewSrcWidth, nStartTop + nNewSrcHeight);
                    pxTempSrcRect.set(0, 0, mSizeWidth, mSizeHeight);
                    this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);
                }

                canvas.restore();
            }

        } else if (repeatType == ImageRepeatType.RepeatXAndY) {
            {
                canvas.save();
                canvas.clipRect(pxDstRectF.left, pxDstRectF.top, pxDstRectF.right, pxDstRectF.bottom);
                // Tiles keep the bitmap's natural size, and the offsets are truncated to ints. For
                // a 40x20 bitmap and a dest of 100x50, that is floor(2.5)+2 = 4 columns and
                // floor(2.5)+2 = 4 rows.
                int nNewSrcHeight = mSizeHeight;
                int nNewSrcWidth = mSizeWidth;
                int nRepeatXNum = (int) Math.floor(pxDstRectF.width() / nNewSrcWidth) + 2;
                int nRepeatYNum = (int) Math.floor(pxDstRectF.height() / nNewSrcHeight) + 2;
                int rHeightOffset = (int) ((float) (pxSrcRect.left) / pxSrcRect.height() * pxDstRectF.height());
                int rWidthoffsetFromStart = (int) ((float) (pxSrcRect.top) / pxSrcRect.height() * pxDstRectF.height());

                for (int nRow = 0; nRow < nRepeatYNum; ++nRow) {
                    for (int nCol = 0; nCol < nRepeatXNum; ++nCol) {
                        int nStartLeft = (int) pxDstRectF.left + (nCol * nNewSrcWidth) - rHeightOffset;
                        int nStartTop = (int) pxDstRectF.top + (nRow * nNewSrcHeight) - rWidthoffsetFromStart;
                        pxTempDstRect.set(nStartLeft, nStartTop, nStartLeft + nNewSrcWidth, nStartTop + nNewSrcHeight);
                        pxTempSrcRect.set(0, 0, mSizeWidth, mSizeHeight);
                        this.DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);
                    }
                }

                canvas.restore();
            }
        }


    }

    @Override
    public int OnDraw(Canvas canvas) {
        // A throw after the saves below unwinds to this count, so no clip of this item leaks into
        // later draws.
        int nSaveCount = canvas.getSaveCount();
        try {
            // Without a live bitmap nothing is drawn, and the method still returns 0.
            if ((null != mBitmap) && (!mBitmap.isRecycled())) {

                int realImageWidth = mBitmap.getWidth();
                int realImageHeight = mBitmap.getHeight();
                // Returns before any save, so an empty bitmap leaves the save count unchanged.
                if (realImageWidth <= 0 || realImageHeight <= 0) {
                    return 0;
                }

                // Outer save, paired with the restore at the end of this block.
                canvas.save();
                // Rebuilt from the parsed rect each time so the matrix is not applied on top of
                // the previous draw's mapping.
                pxDstRectF.set(pxDstRect);
                mMatrix.mapRect(pxDstRectF);

                mPaint.setAntiAlias(true);
                mPaint.setColor(mColor);

                // The extra save is undone by the restore under the same condition below. mRadius
                // changes only in UpdateData, so both checks agree within one draw.
                if (mRadius[0] > 0 && SupportRadius()) {
                    mPaint.setAntiAlias(true);
                    canvas.save();
                    mClipPath.reset();
                    mClipPath.addRoundRect(pxDstRectF.left, pxDstRectF.top, pxDstRectF.right, pxDstRectF.bottom, mRadius[0], mRadius[1], Path.Direction.CW);
                    canvas.clipPath(mClipPath);
                }

                // Recomputed on every draw from the current insets.
                mIsSliceImage = IsSliceValid();
                if (mIsSliceImage) {
                    DrawSliceImage(canvas);
                } else {
                    DrawNormalImage(canvas);
                }

                if (mRadius[0] > 0 && SupportRadius()) {
                    canvas.restore();
                }

                canvas.restore();
            }
        } catch (Exception e) {
            PxLog.Error(String.format("DrawImage err: %s", e.getMessage()));
            canvas.restoreToCount(nSaveCount);

        }
        return 0;
    }

    /**
     * Fields are read in a fixed order, and each Parse call advances the read position from the
     * offset set by Reset. The order must match the buffer layout exactly.
     */
    @Override
    public int UpdateData(byte[] arrayData, int offset) {
        Reset(offset);

        mImageId = ParseInt(arrayData);
        ParseMatrix(mMatrix, arrayData);
        ParseRect(pxDstRect, arrayData);
        ParseRect(pxSrcRect, arrayData);
        mRepeat = ParseInt(arrayData);
        mAttachment = ParseInt(arrayData);
        ParseImageSlice(arrayData, mSliceImage);
        mColor = ParseColor(arrayData);
        ParseRadius(mRadius, arrayData);

        // If the id is not found, mBitmap and the cached sizes keep their earlier values.
        PxCanvasImage canvasImage = PxCanvasMgr.Ptr().GetImageById(mImageId);
        if (canvasImage != null) {
            mBitmap = canvasImage.GetBitmap();
            mSizeWidth = mBitmap.getWidth();
            mSizeHeight = mBitmap.getHeight();
        }
        return GetOffsetLength();
    }

    @Override
    public int Type() {
        return PxCanvas.EPxDrawCMD_DrawImage;
    }
}
