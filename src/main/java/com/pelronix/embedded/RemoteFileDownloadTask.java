package com.pelronix.embedded;

import android.graphics.Typeface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// AsyncTask for downloading a file in the background
// Input is url of file to download
class RemoteFileDownloadTask extends AsyncTask<String, String, String> {

    /**
     * Built from PxEmbeddedMgr.GetCachePath when the task object is created.
     */
    private final String FONT_CACHE_DIR = PxEmbeddedMgr.GetCachePath() + File.separator + "font" + File.separator;
    private String mUrl = "";
    private String mFileName = "";
    private String mFontFamily = "";

    public RemoteFileDownloadTask(String fontFamily) {
        mFontFamily = fontFamily;
    }

    // Required method that accepts url as an input
    // Always returns null; the downloaded file is stored in the font cache directory
    @Override
    protected String doInBackground(String... f_urls) {
        InputStream input = null;
        OutputStream output = null;
        try {
            int count;
            // Only the first URL argument is used.
            mUrl = f_urls[0];
            String[] strings = mUrl.split("/");
            URL url = new URL(mUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream
            mFileName = strings[strings.length-1];
            File file = new File(FONT_CACHE_DIR);
            if (!file.exists()) {
                // mkdir creates only the last directory level, so this needs the cache path to
                // exist already.
                file.mkdir();
            }
            output = new FileOutputStream(FONT_CACHE_DIR + mFileName);

            byte[] data = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                if (fileLength > 0) {
                    // Example: 512000 of 1024000 bytes gives 50; total is a long, so total*100
                    // does not overflow an int.
                    publishProgress("Progress: " + (int)((total*100)/fileLength));
                }
                // writing data to file
                output.write(data, 0, count);
            }
            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

            // doInBackground returns null whether or not the download succeeds; onPostExecute
            // checks for the file instead.
            return null;
        } catch (Exception e) {
            PxLog.Error(String.format("RemoteFileDownloadTask err: %s", e.getMessage()));
            // A partial file is closed and deleted, so neither onPostExecute nor a later cache
            // lookup loads a truncated font.
            try {
                if (output != null) {
                    output.close();
                    new File(FONT_CACHE_DIR + mFileName).delete();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception closeError) {
                PxLog.Error(String.format("RemoteFileDownloadTask close err: %s", closeError.getMessage()));
            }
        }
        return null;
    }

    /**
     * Runs on the main thread. The downloaded file is registered under its URL, and every font
     * whose name equals the requested family gets the new typeface.
     */
    @Override
    protected void onPostExecute(String file_url) {
        super.onPostExecute(file_url);
        try {
            File file = new File(FONT_CACHE_DIR + mFileName);
            // Missing file means the download failed or never created it.
            if (!file.exists()) {
                return;
            }
            Typeface tf = Typeface.createFromFile(FONT_CACHE_DIR + mFileName);
            PxCanvasMgr.AddLoadedFont(mUrl, tf);

            // Refresh font
            for (PxCanvasFont font : PxCanvasMgr.Ptr().GetAllFont()) {
                if (font.GetFontName().equals(mFontFamily)) {
                    font.RefreshTypeFace(tf);
                }
            }
        } catch (Exception e) {
            PxLog.Error(String.format("createFromFile err: %s", e.getMessage()));
        }
    }
}
