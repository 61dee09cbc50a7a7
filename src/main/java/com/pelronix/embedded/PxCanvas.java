/*
 * Decodes a byte buffer of draw commands into a list of draw items and replays them onto an
 * Android Canvas. Items are recycled through static pools, one list per command type. InitCanvas
 * must create these pools before any parse, and every PxCanvas instance shares them.
 * ParseCanvasData first returns the previous frame's items to the pools. It then reads each
 * command's type byte, takes a pooled or new item of that type, and lets the item read its own
 * payload. OnDraw later draws the items in the order they were parsed.
 */
package com.pelronix.embedded;

import android.graphics.Canvas;

import com.pelronix.embedded.PxDrawItem.PxDrawBorder;
import com.pelronix.embedded.PxDrawItem.PxDrawClipPop;
import com.pelronix.embedded.PxDrawItem.PxDrawClipPush;
import com.pelronix.embedded.PxDrawItem.PxDrawFillRect;
import com.pelronix.embedded.PxDrawItem.PxDrawImage;
import com.pelronix.embedded.PxDrawItem.PxDrawItemBase;
import com.pelronix.embedded.PxDrawItem.PxDrawLine;
import com.pelronix.embedded.PxDrawItem.PxDrawRect;
import com.pelronix.embedded.PxDrawItem.PxDrawText;

import java.util.ArrayList;
import java.util.List;

public class PxCanvas
{
    /**
     * Number of command types. It sizes the pool array and bounds the type check in getFreeItem,
     * so a new type needs a new constant, a case in CreateDrawItem and a larger count.
     */
    public static final int EPxDrawCMD_Count = 8;

    public static final int EPxDrawCMD_ClipPush = 0;// 剪切区入栈
    public static final int EPxDrawCMD_ClipPop = 1;// 剪切区出栈
    public static final int EPxDrawCMD_DrawText = 2;// 文本
    public static final int EPxDrawCMD_DrawRect = 3;// 矩形区域
    public static final int EPxDrawCMD_DrawBorder = 4;// 矩形Border
    public static final int EPxDrawCMD_FillRect = 5;// 填充矩形区域
    public static final int EPxDrawCMD_DrawImage = 6;// 图片
    public static final int EPxDrawCMD_DrawLine = 7;// 直线

    /**
     * Items of the most recent parse, in buffer order, which is also the order OnDraw draws them.
     */
    private List<PxDrawItemBase> mListItem;
    /**
     * Shared by every PxCanvas instance. It is null until InitCanvas runs and again after
     * UninitCanvas.
     */
    private static ArrayList<PxDrawItemBase>[] mListFreeItems;


    public static void InitCanvas()
    {
        mListFreeItems = new ArrayList[EPxDrawCMD_Count];
        for (int i = 0; i < EPxDrawCMD_Count; ++i)
        {
            mListFreeItems[i] = new ArrayList<>();
        }
    }

    public static void UninitCanvas()
    {
        if (mListFreeItems == null) return;

        for (int i = 0; i < EPxDrawCMD_Count; ++i)
        {
            mListFreeItems[i].clear();
            mListFreeItems[i] = null;
        }
        mListFreeItems = null;
    }

    public PxCanvas()
    {
        mListItem = new ArrayList<>();
    }

    /**
     * Files an item under the pool slot given by its Type(), which must lie between 0 and
     * EPxDrawCMD_Count - 1. Once UninitCanvas has run, the item is simply dropped.
     */
    private void AddItemToFreePool(PxDrawItemBase drawItem)
    {
        if (mListFreeItems == null || mListFreeItems[drawItem.Type()] == null) return;

        mListFreeItems[drawItem.Type()].add(drawItem);
    }

    /**
     * Moves every current item back to the pools and empties the list, so the next parse can reuse
     * those objects.
     */
    private void FreeDrawItem()
    {
        for (PxDrawItemBase item : mListItem)
        {
            AddItemToFreePool(item);
        }
        mListItem.clear();
    }

    /**
     * Builds a fresh item for a type; an unknown type is logged and yields null.
     */
    private PxDrawItemBase CreateDrawItem(int type)
    {
        PxDrawItemBase iRet = null;
        switch (type)
        {
            case EPxDrawCMD_ClipPush:
                iRet = new PxDrawClipPush();
                break;
            case EPxDrawCMD_ClipPop:
                iRet = new PxDrawClipPop();
                break;
            case EPxDrawCMD_DrawText:
                iRet = new PxDrawText();
                break;
            case EPxDrawCMD_DrawRect:
                iRet = new PxDrawRect();
                break;
            case EPxDrawCMD_DrawBorder:
                iRet = new PxDrawBorder();
                break;
            case EPxDrawCMD_FillRect:
                iRet = new PxDrawFillRect();
                break;
            case EPxDrawCMD_DrawImage:
                iRet = new PxDrawImage();
                break;
            case EPxDrawCMD_DrawLine:
                iRet = new PxDrawLine();
                break;
            default:
                PxLog.Error("getFreeItem unkonw type:" + type);
                break;
        }

        return iRet;
    }

    /**
     * Reuses the oldest pooled item of that type when one exists, else creates one. A type outside
     * 0..7 skips the pool and ends at CreateDrawItem, which returns null for it. Requires
     * InitCanvas to have created the pools.
     */
    private PxDrawItemBase getFreeItem(int type)
    {
        PxDrawItemBase iRet = null;
        if (type >= 0 && type < EPxDrawCMD_Count &&
                !mListFreeItems[type].isEmpty())
        {
            iRet = mListFreeItems[type].get(0);
            mListFreeItems[type].remove(0);
        } else
        {
            iRet = CreateDrawItem(type);
        }

        return iRet;
    }

    /**
     * Each command is one type byte followed by as many bytes as its item's UpdateData reports
     * consuming. Returns -1 on every path.
     */
    public int ParseCanvasData(byte[] data, int begin, int end)
    {
        int len = end - begin;
        // A buffer of five bytes or fewer is rejected before the old items are released, so the
        // previous frame's items stay in place for OnDraw.
        if (data == null || len <= 5)
        {
            return -1;
        }

        // The first four bytes after begin are skipped before the first type byte is read.
        int pos = begin + 4;
        FreeDrawItem();

        PxDrawItemBase curItem;
        while ((begin + len) > pos)
        {
            int offset = 0;
            // Bytes are signed, so a type byte of 128 or more becomes negative and is treated as
            // unknown.
            int type = data[pos];
            curItem = getFreeItem(type);
            if (curItem != null)
            {
                mListItem.add(curItem);
                offset = curItem.UpdateData(data, pos);
            }

            // Steps past the type byte plus the reported payload. For example, a type byte at 4
            // whose item reports 8 puts the next type byte at 13. With no item the offset stays 0,
            // so only the type byte is skipped.
            pos += 1;
            pos += offset;
        }

        return -1;
    }

    public void OnDraw(Canvas canvas)
    {
        for (PxDrawItemBase item : mListItem)
        {
            item.OnDraw(canvas);
        }
    }

    public void FreeAll()
    {
        FreeDrawItem();
    }
}
