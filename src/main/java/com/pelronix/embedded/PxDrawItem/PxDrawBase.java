/*
 * Holds a read cursor over a serialized draw-command byte array and provides helpers that decode
 * fields from it in sequence. A subclass calls Reset with the command's offset, then calls the
 * Parse methods in the exact order the fields were written. Each Parse method reads at mOffset and
 * advances it by the bytes it consumed. GetOffsetLength then reports how many payload bytes were
 * read. The cursor is instance state, so one object cannot parse two buffers at the same time.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.pelronix.embedded.PxDrawUtil;

public class PxDrawBase {
    protected int mOffset = 0;  // 偏移
    protected int mStart = 0;  // 初始偏移

    // Border完整类型
    enum BorderImageRepeatType{
        Stretch, Repeat,
    }
    // Border完整类型
    enum BorderImageModel{
        Fill, Border,
    }

    // 边框绘制类型
    enum BorderType{
        Simple, Round, Colorful,
    }
    // 图像平铺类型
    enum ImageRepeatType{
        NoRepeat, RepeatX, RepeatY, RepeatXAndY,
    }

    // 图像切片结构类型
    public class SliceImage {
        public BorderImageRepeatType repeat = BorderImageRepeatType.Repeat;
        public BorderImageModel model = BorderImageModel.Fill;

        public int sliceTopX = 0;
        public int sliceTopY = 0;
        public int sliceBottomX = 0;
        public int sliceBottomY = 0;

        SliceImage() {}
    }

    /**
     * Skips one byte at offset and records the new position as mStart; e.g. Reset(10) sets both
     * fields to 11, so GetOffsetLength counts only bytes after the skipped one. It must be called
     * before any Parse method for each new command.
     */
    protected void Reset(int offset) {
        mOffset = offset + 1;  // 除去类型所占字节
        mStart = mOffset;
    }
    /**
     * Always consumes 28 bytes (seven 4-byte values), so the next field starts at mOffset + 28
     * whatever PxDrawUtil.SetMatrix reads.
     */
    protected void ParseMatrix(Matrix matrix, byte []data) {
        PxDrawUtil.SetMatrix(matrix, data, mOffset);
        // 序列化时一个float转4个byte
        mOffset+=7 * 4;
    }

    /**
     * Reads at the current cursor, then advances 16 bytes: four 4-byte ints.
     */
    protected void ParseRect(Rect rect, byte []data) {
        PxDrawUtil.SetRect(rect, data, mOffset);
        // 序列化时一个int转4个byte
        mOffset+=4 * 4;
    }

    /**
     * Fills four entries from 16 bytes; the array must hold at least four elements.
     */
    protected void ParseWidth(int []width, byte []data) {
        for (int i=0; i<4; i++) {
            width[i] = ParseInt(data);
        }
    }

    protected void ParseColor(int []color, byte []data) {
        for (int i=0; i<4; i++) {
            color[i] = ParseColor(data);
        }
    }

    protected void ParsePoint(float []point, byte []data) {
        for (int i=0; i<2; i++) {
            point[i] = ParseFloat(data);
        }
    }

    /**
     * Reads four consecutive bytes and passes those at cursor+2, +1, +0 and +3 to
     * PxDrawUtil.GetColor, in that order.
     */
    protected int ParseColor(byte []data) {
        byte  r = data[mOffset];
        byte  g = data[mOffset + 1];
        byte  b = data[mOffset + 2];
        byte  a = data[mOffset + 3];
        mOffset += 4;

        return PxDrawUtil.GetColor(b, g, r, a);
    }

    /**
     * The value is never read, but its 4 bytes are skipped so that later fields stay aligned; the
     * method always returns 0.
     */
    protected int ParseLineType(byte []data) {
        // don't support
        mOffset += 4;
        return 0;
    }

    /**
     * Eight floats, 32 bytes.
     */
    protected void ParseRadius(float []radius, byte []data) {
        for (int i=0; i<8; i++) {
            radius[i] = ParseFloat(data);
        }
    }

    protected float ParseFloat(byte[] data) {
        float f = PxDrawUtil.GetFloat(data, mOffset);
        mOffset += 4;
        return f;

    }

    protected int ParseInt(byte []data) {
        int i = PxDrawUtil.GetInt(data, mOffset);
        mOffset += 4;
        return i;
    }

    /**
     * Consumes 24 bytes: six ints. The first two are used as enum ordinals, so any value outside
     * 0..1 throws ArrayIndexOutOfBoundsException before the cursor moves past that field.
     */
    protected void ParseImageSlice(byte []data, SliceImage slice) {
        slice.repeat = BorderImageRepeatType.values()[PxDrawUtil.GetInt(data, mOffset)];
        mOffset += 4;

        slice.model = BorderImageModel.values()[PxDrawUtil.GetInt(data, mOffset)];
        mOffset += 4;

        slice.sliceTopX = PxDrawUtil.GetInt(data, mOffset);
        mOffset += 4;

        slice.sliceTopY = PxDrawUtil.GetInt(data, mOffset);
        mOffset += 4;

        slice.sliceBottomX = PxDrawUtil.GetInt(data, mOffset);
        mOffset += 4;

        slice.sliceBottomY = PxDrawUtil.GetInt(data, mOffset);
        mOffset += 4;
    }

    /**
     * Bytes consumed since Reset; e.g. 112 after a full border parse.
     */
    protected int GetOffsetLength() {
        return mOffset - mStart;
    }
}
