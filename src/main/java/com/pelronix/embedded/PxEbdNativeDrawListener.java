/*
 * Declares the font and image callbacks a drawing layer answers: text width and font metrics per
 * font id, font and image creation returning int ids, image setup from encoded or raw pixel data,
 * image size queries, deletion, point-to-pixel conversion and registering a font from regular,
 * bold and italic files.
 */
package com.pelronix.embedded;

interface PxEbdNativeDrawListener {
    float TextWidth(int nFontId, String strText);
    int GetFontHeight(int nFontId);
    int GetFontAscent(int nFontId);
    int GetFontDescent(int nFontId);
    boolean GetFontDrawSpaces(int nFontId);
    int GetFontXHeight(int nFontId);
    String DefaultFontName();
    int DefaultFontSize();
    int CreateFont(String strFontName, int nFontSize, int nWeight, int nUnderLine, int nItalic);
    boolean DeleteFont(int nHFont);
    int CreateImage(String strImagePath);
    boolean IsImageExternal(int nHImage);
    int InitImageByData(int nHImage, byte[] arrData);
    int InitImageByRawData(int nHImage, int nW, int nH, int nPitch, int nType, byte[] arrData);
    int UpdateImage(int nHImage, int nLeft, byte[] arrData);
    int GetImageWidth(int nHImage);
    int GetImageHeight(int nHImage);
    boolean DeleteImage(int nHImage);
    int PtToPix(int nPt);
    boolean RegFont(String strFontName, String strRegularPath, String strBoldPath, String strItalicPath);
}
