/*
 * Answers the native side's image and font requests as a lazily created singleton. Images and
 * fonts live in two lists and share one pool of integer ids, which serve as handles. Each call
 * looks the handle up linearly and forwards to the object, logging and returning a fallback when
 * the handle is unknown. Static helpers keep a process-wide cache of typefaces by resource path,
 * which PxCanvasFont.LoadFont fills. Creating the singleton also creates the PxCanvas item pools,
 * and Destroy tears both down.
 */
package com.pelronix.embedded;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PxCanvasMgr implements com.pelronix.embedded.PxEbdNativeDrawListener
{
    /**
     * Typefaces keyed by resource path. The first entry for a path wins, and ClearAll empties the
     * map.
     */
    private static Map<String, Typeface> g_LoadedFont = new HashMap<>();

    private static PxCanvasMgr g_InstanceCanvasMgr = null;

    private List<PxCanvasImage> mListImage = new ArrayList<>();

    private List<PxCanvasFont> mListFont = new ArrayList<>();

    /**
     * Not added to mListFont, so GetFontById never finds it; it is reachable only through
     * GetDefaultFont.
     */
    private PxCanvasFont mDefaultFont = new PxCanvasFont(0, "default", 16, 200, 0, 0);

    /**
     * Fresh ids count up from here, while freed ids wait in mListId and are reused first, oldest
     * first. Example: creating an image gives 1 and a font gives 2; after deleting the image, the
     * next font gets 1 again.
     */
    private int mBaseId = 0;
    private List<Integer> mListId = new ArrayList<>();


    /**
     * The first call also creates the PxCanvas item pools that parsing needs.
     */
    public static PxCanvasMgr Ptr()
    {
        if (g_InstanceCanvasMgr == null)
        {
            g_InstanceCanvasMgr = new PxCanvasMgr();
            PxCanvas.InitCanvas();
        }
        return g_InstanceCanvasMgr;
    }

    /**
     * Clears the font cache, drops the singleton and releases the canvas pools even when no
     * instance existed. The next Ptr call rebuilds both.
     */
    public static void Destroy()
    {
        if (g_InstanceCanvasMgr != null)
        {
            g_InstanceCanvasMgr.ClearAll();
            g_InstanceCanvasMgr = null;
        }

        PxCanvas.UninitCanvas();
    }

    /**
     * A fresh id is never 0, since the counter is pre-incremented from 0.
     */
    private int GetFreeId()
    {
        if (mListId.size() > 0)
        {
            return mListId.remove(0);
        }
        else
        {
            return ++mBaseId;
        }
    }

    private void FreeId(int id)
    {
        mListId.add(id);
    }

    public PxCanvasImage GetImageById(int id)
    {
        for (PxCanvasImage item : mListImage)
        {
            if (item.GetId() == id)
            {
                return item;
            }
        }
        return null;
    }

    public List<PxCanvasFont> GetAllFont()
    {
        return mListFont;
    }

    public PxCanvasFont GetFontById(int id)
    {
        for (PxCanvasFont item : mListFont)
        {
            if (item.GetId() == id)
            {
                return item;
            }
        }
        return null;
    }

    public PxCanvasFont GetDefaultFont()
    {
        return mDefaultFont;
    }

    /**
     * Only the typeface cache is cleared; image and font objects stay listed.
     */
    public void ClearAll()
    {
        g_LoadedFont.clear();
    }

    // font global method
    public static boolean IsFontLoaded(String fontPath)
    {
        return g_LoadedFont.containsKey(fontPath);
    }

    /**
     * An existing entry is kept, so registering a path again does not replace its face.
     */
    public static void AddLoadedFont(String fontPath, Typeface font)
    {
        if (!IsFontLoaded(fontPath))
        {
            g_LoadedFont.put(fontPath, font);
        }
    }

    public static Typeface GetLoadedFont(String fontPath)
    {
        return g_LoadedFont.get(fontPath);
    }

    // image
    @Override
    public int CreateImage(String image)
    {
        PxCanvasImage item = new PxCanvasImage(GetFreeId(), image);
        mListImage.add(item);

        return item.GetId();
    }

    /**
     * Returns -1 for an unknown id, otherwise the image's own result; InitImageByRawData and
     * UpdateImage follow the same rule.
     */
    @Override
    public int InitImageByData(int iImageId, byte[] data)
    {
        PxCanvasImage image = GetImageById(iImageId);
        if (image != null)
        {
            return image.InitImageByData(data);
        }
        else
        {
            PxLog.Error("InitImageByData error not found image: " + iImageId);
        }
        return -1;
    }

    @Override
    public int InitImageByRawData(int iImageId,int width,int height,
                                  int pxFormat,
                                  int alphaMode,byte[] pxData)
    {
        PxCanvasImage image = GetImageById(iImageId);
        if (image != null)
        {
            return image.InitImageByRawData(width, height, pxFormat, alphaMode, pxData);
        }
        else
        {
            PxLog.Error("InitImageByRawData error not found image: " + iImageId);
        }
        return -1;
    }

    @Override
    public int UpdateImage(int imageId, int uptRange, byte[] data)
    {
        PxCanvasImage image = GetImageById(imageId);
        if (image != null)
        {
            return image.UpdateImage(uptRange, data);
        }
        else
        {
            PxLog.Error("UpdateImage error not found image: " + imageId);
        }
        return -1;
    }

    @Override
    public boolean IsImageExternal(int iImageId)
    {
        PxCanvasImage image = GetImageById(iImageId);
        if (image != null)
        {
            return image.IsImageExternal();
        }
        else
        {
            PxLog.Error("IsImageExternal error not found image: " + iImageId);
        }
        return false;
    }

    @Override
    public int GetImageWidth(int iImageId)
    {
        PxCanvasImage image = GetImageById(iImageId);
        if (image != null)
        {
            return image.GetImageWidth();
        }
        else
        {
            PxLog.Error("GetImageWidth error not found image: " + iImageId);
        }
        return 0;
    }

    @Override
    public int GetImageHeight(int iImageId)
    {
        PxCanvasImage image = GetImageById(iImageId);
        if (image != null)
        {
            return image.GetImageHeight();
        }
        else
        {
            PxLog.Error("GetImageHeight error not found image: " + iImageId);
        }
        return 0;
    }

    /**
     * Returns the id to the pool before recycling the bitmap and unlisting the image, so a later
     * CreateImage or CreateFont may receive the same id.
     */
    @Override
    public boolean DeleteImage(int iImageId)
    {
        PxCanvasImage image = GetImageById(iImageId);
        if (image != null)
        {
            FreeId(image.GetId());
            image.Clear();
            mListImage.remove(image);
            return true;
        }
        else
        {
            PxLog.Error("GetImageHeight error not found image: " + iImageId);
        }
        return false;
    }
    // font
    @Override
    public int CreateFont(String name, int fontSize, int fontWeight, int underline, int bItalic)
    {
        PxCanvasFont item = new PxCanvasFont(GetFreeId(), name, fontSize, fontWeight, underline, bItalic);
        mListFont.add(item);

        return item.GetId();
    }

    /**
     * A font lookup that misses is logged and yields 0, or false in GetFontDrawSpaces and
     * DeleteFont.
     */
    @Override
    public int GetFontHeight(int iFont)
    {
        PxCanvasFont font = GetFontById(iFont);
        if (font != null)
        {
            return font.GetFontHeight();
        }
        else
        {
            PxLog.Error("GetFontHeight error not found font: " + iFont);
        }
        return 0;
    }

    @Override
    public int GetFontAscent(int iFont)
    {
        PxCanvasFont font = GetFontById(iFont);
        if (font != null)
        {
            return font.GetFontAscent();
        }
        else
        {
            PxLog.Error("GetFontAscent error not found font: " + iFont);
        }
        return 0;
    }

    @Override
    public int GetFontDescent(int iFont)
    {
        PxCanvasFont font = GetFontById(iFont);
        if (font != null)
        {
            return font.GetFontDescent();
        }
        else
        {
            PxLog.Error("GetFontDescent error not found font: " + iFont);
        }
        return 0;
    }

    @Override
    public int GetFontXHeight(int iFont)
    {
        PxCanvasFont font = GetFontById(iFont);
        if (font != null)
        {
            return font.GetFontXHeight();
        }
        else
        {
            PxLog.Error("GetFontXHeight error not found font: " + iFont);
        }
        return 0;
    }

    @Override
    public boolean GetFontDrawSpaces(int iFont)
    {
        PxCanvasFont font = GetFontById(iFont);
        if (font != null)
        {
            return font.GetFontDrawSpaces();
        }
        else
        {
            PxLog.Error("GetFontDrawSpaces error not found font: " + iFont);
        }
        return false;
    }

    @Override
    public boolean DeleteFont(int iFont)
    {
        PxCanvasFont font = GetFontById(iFont);
        if (font != null)
        {
            FreeId(font.GetId());
            font.Clear();
            mListFont.remove(font);
            return true;
        }
        else
        {
            PxLog.Error("GetImageHeight error not found font: " + iFont);
        }
        return false;
    }

    /**
     * Registers the family with PxEmbeddedMgr and loads the file into the typeface cache, so fonts
     * created later under that family find it. Returns true regardless of the outcome.
     */
    @Override
    public boolean RegFont(String fontFamily, String file, String srcType, String custom)
    {
        PxEmbeddedMgr.AddNativeFontByPath(fontFamily, file, false);
        PxCanvasFont.LoadFont(fontFamily, file);

        return true;
    }

    // font measure
    @Override
    public float TextWidth(int iFont, String pText)
    {
        PxCanvasFont font = GetFontById(iFont);
        if (font != null)
        {
            return font.TextWidth(pText);
        }
        else
        {
            PxLog.Error("TextWidth error not found font: " + iFont);
        }
        return 0;
    }

    @Override
    public String DefaultFontName()
    {
        return "default";
    }

    /**
     * Matches the size given to mDefaultFont and the initial size in PxCanvasFont.
     */
    @Override
    public int DefaultFontSize()
    {
        return 16;
    }

    /**
     * Divides by 0.75, treating one point as 4/3 pixel, then truncates: 12 gives 16 and 10 gives
     * 13.
     */
    @Override
    public int PtToPix(int pt) {
        return (int)(pt / 0.75);
    }
}
