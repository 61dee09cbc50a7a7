/*
 * Wraps a TextPaint configured from a font name, size, weight and italic flag, and exposes its
 * metrics for text measurement. The constructor picks a base typeface, either the default font
 * path or a registered custom font, through LoadFont. LoadFont caches by resource path in
 * PxCanvasMgr and resolves asset, downloaded or fallback sources. On API 28 and above the weight
 * is applied numerically; below that it maps to a normal or bold style. RefreshTypeFace reapplies
 * the stored style when a new base typeface becomes available.
 */
package com.pelronix.embedded;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;

import java.io.File;

public class PxCanvasFont
{
    private static final String ASSET_PREFIX = "asset://";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final String DEFAULT_NAME = "default";

    private int mFontId = 0;
    private int mFontSize = 16;
    private int mFontWeight = 300;
    private boolean mItalic = false;
    private TextPaint mFontPaint;
    private String mFontName = DEFAULT_NAME;

    public PxCanvasFont(int refId, String name, int size, int weight, int underline, int italic)
    {
        mFontPaint = new TextPaint();
        mFontId = refId;
        mFontSize = size;
        mFontName = name;
        mFontPaint.setTextSize(size);
        mFontPaint.setAntiAlias(true);

        Typeface defaultTypeface = null;
        // Only the name "default" loads a base face here. Any other name without a custom font
        // leaves the base null before styling.
        if (name.equals(DEFAULT_NAME))
        {
            defaultTypeface = LoadFont(name, PxEmbeddedMgr.GetDefaultFontPath());
        }

        boolean isItalic = italic == 1;

        if (SupportCustomTypeFace()) // 高版本
        {
            // A weight above 1000 becomes 1000 and any negative weight becomes 100, not 0. Weights
            // 0 through 1000 pass unchanged.
            if (weight > 1000)
            {
                weight = 1000;
                PxLog.Warn("PxCanvasFont nWeight more 1000, to 1000");
            }
            else if (weight < 0)
            {
                weight = 100;
                PxLog.Warn("PxCanvasFont nWeight less 0, to 100");
            }

            // A registered custom font for this name replaces the default base.
            if (PxEmbeddedMgr.HasCustomFont(name))
            {
                Typeface customFontLight = LoadFont(name, PxEmbeddedMgr.GetCustomFontPath(name));
                defaultTypeface = Typeface.create(customFontLight, weight, isItalic);
            }
            else
            {
                defaultTypeface = Typeface.create(defaultTypeface, weight, isItalic);
            }
        }
        else
        {
            if (PxEmbeddedMgr.HasCustomFont(name))
            {
                defaultTypeface = LoadFont(name, PxEmbeddedMgr.GetCustomFontPath(name));
            }
            // Below API 28, weights under 450 give a normal face and 450 to 799 give bold, so
            // weight 600 with italic 1 gives BOLD_ITALIC. Weights of 800 or more leave the base
            // face unstyled, italic included.
            if (weight < 450)
            {
                defaultTypeface = Typeface.create(defaultTypeface, isItalic ? Typeface.ITALIC : Typeface.NORMAL);
            }
            else if (weight < 800)
            {
                defaultTypeface = Typeface.create(defaultTypeface, isItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD);
            }
        }
        mFontPaint.setTypeface(defaultTypeface);
        // On API 28 and above this stores the clamped weight; below it, the weight as passed.
        // RefreshTypeFace reuses this value.
        mFontWeight = weight;
        mItalic = isItalic;
    }

    private boolean SupportCustomTypeFace()
    {
        // 9.0 Typeface.create(Typeface family, int weight, boolean italic)
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private static Typeface LoadFontAssetByPath(String path)
    {
        return Typeface.createFromAsset(PxEmbeddedMgr.GetMainContext().getAssets(),
                path.substring(ASSET_PREFIX.length()));
    }

    private static boolean IsLocalFile(String fontResPath)
    {
        return fontResPath.startsWith(ASSET_PREFIX);
    }

    private static boolean IsRemoteFile(String fontResPath)
    {
        return fontResPath.startsWith(HTTP_PREFIX) || fontResPath.startsWith(HTTPS_PREFIX);
    }

    /**
     * Maps a URL to its cached file: the segment after the final slash, placed under the font
     * folder of the cache path. For a URL ending in /fonts/a.ttf that is
     * GetCachePath()/font/a.ttf. Returns an empty string when the string has no slash or that file
     * does not exist yet.
     */
    private static String GetCachePathForUrl(String fontResPath) {
        String[] sects = fontResPath.split("/");
        String cacheFilePath = "";
        if(sects.length > 1)
        {
            cacheFilePath = sects[sects.length - 1];
            cacheFilePath = PxEmbeddedMgr.GetCachePath() + File.separator + "font" + File.separator + cacheFilePath;
            if (!new File(cacheFilePath).exists())  {
                cacheFilePath = "";
            }
        }
        return cacheFilePath;
    }

    private static boolean IsFontInCache(String fontResPath)
    {
        String cacheFilePath = GetCachePathForUrl(fontResPath);
        return !cacheFilePath.isEmpty();
    }

    /**
     * Returns the cached face for a path when one exists. Asset paths are loaded and cached.
     * Remote URLs load from the downloaded copy when present; otherwise a download starts and
     * Typeface.DEFAULT is returned without caching, so a later call checks the cache again. Any
     * other path caches Typeface.DEFAULT, so later calls for it keep getting that face.
     */
    public static Typeface LoadFont(String fontName, String fontResPath)
    {
        if (PxCanvasMgr.IsFontLoaded(fontResPath))
        {
            return PxCanvasMgr.GetLoadedFont(fontResPath);
        }
        if (IsLocalFile(fontResPath))
        {
            Typeface font = LoadFontAssetByPath(fontResPath);
            PxCanvasMgr.AddLoadedFont(fontResPath, font);
        }
        else if (IsRemoteFile(fontResPath))
        {
            if (!IsFontInCache(fontResPath)) {
                (new RemoteFileDownloadTask(fontName)).execute(fontResPath);
                return Typeface.DEFAULT;
            } else {
                Typeface font = Typeface.createFromFile(GetCachePathForUrl(fontResPath));
                PxCanvasMgr.AddLoadedFont(fontResPath, font);
            }
        }
        else
        {
            PxCanvasMgr.AddLoadedFont(fontResPath, Typeface.DEFAULT);
        }

        return PxCanvasMgr.GetLoadedFont(fontResPath);
    }

    /**
     * Reapplies the stored weight and italic flag to a new base typeface, for example one that
     * arrives once a download finishes. A weight of 800 or more below API 28 keeps the new base
     * face with no style applied, as the constructor does.
     */
    public void RefreshTypeFace(Typeface tf)
    {
        Typeface graphTypeFace = tf;
        if (SupportCustomTypeFace())
        {
            graphTypeFace = Typeface.create(tf, mFontWeight, mItalic);
        }
        else
        {
            if (mFontWeight < 450)
            {
                graphTypeFace = Typeface.create(tf, mItalic ? Typeface.ITALIC : Typeface.NORMAL);
            }
            else if (mFontWeight < 800)
            {
                graphTypeFace = Typeface.create(tf, mItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD);
            }
        }
        mFontPaint.setTypeface(graphTypeFace);
    }

    public int GetId()
    {
        return mFontId;
    }

    public String GetFontName()
    {
        return mFontName;
    }

    public float TextWidth(String text)
    {
        return mFontPaint.measureText(text);
    }


    public int GetFontSize()
    {
        return mFontSize;
    }

    /**
     * Full line box from top to bottom. Top is negative, so top -20 and bottom 5 give 25; the cast
     * truncates toward zero.
     */
    public int GetFontHeight()
    {
        Paint.FontMetrics fm = mFontPaint.getFontMetrics();
        return (int) (fm.bottom - fm.top);
    }

    /**
     * Simplifies to -top, the distance from the baseline up to the top line; with top -20 this
     * returns 20.
     */
    public int GetOffset() {
        Paint.FontMetrics fm = mFontPaint.getFontMetrics();
        return (int)(fm.bottom - fm.top - fm.bottom);
    }

    /**
     * Ascent is negative above the baseline, so its magnitude is returned.
     */
    public int GetFontAscent()
    {
        Paint.FontMetrics fm = mFontPaint.getFontMetrics();
        return Math.abs((int) fm.ascent);
    }

    public int GetFontDescent()
    {
        Paint.FontMetrics fm = mFontPaint.getFontMetrics();
        return (int) fm.descent;
    }

    /**
     * Ascent plus descent as a positive height; for example, ascent -15 and descent 4 give 19.
     */
    public int GetFontXHeight()
    {
        Paint.FontMetrics fm = mFontPaint.getFontMetrics();
        return (int) (fm.descent - fm.ascent);
    }

    public boolean GetFontDrawSpaces()
    {
        return false;
    }

    public Paint GetFontPaint()
    {
        return mFontPaint;
    }

    /**
     * Resets only the id; the paint and its typeface stay set.
     */
    public void Clear()
    {
        mFontId = 0;
    }
}
