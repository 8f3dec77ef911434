/*
 * Takes a screenshot of an activity and writes it as a PNG under the app cache directory.
 * captureActivity copies the root view's drawing cache into a new bitmap, and saveBitmap writes a
 * bitmap into a given folder. captureScreenshot chains the two and returns the saved file's
 * absolute path, or null on any failure.
 */
package com.cisco.jabber.setting.developer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotUtils {

    public static String saveBitmap(Bitmap bitmap, String mDirPath) {
        File mFolder = new File(mDirPath);
        // Returns null when the folder is missing and cannot be created.
        if (!mFolder.exists() && !mFolder.mkdirs()) {
            return null;
        }
        // The file name is suffixed with SystemClock.currentThreadTimeMillis, the calling thread's
        // CPU time in milliseconds.
        final String fileName = "jabber_screenshot_" + SystemClock.currentThreadTimeMillis() + ".png";
        File mFile = new File(mDirPath, fileName);

        try {
            FileOutputStream bos = new FileOutputStream(mFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            return null;
        }
        return mFile.getAbsolutePath();
    }

    public static Bitmap captureActivity(Activity activity) {
        Bitmap bitmap = null;
        View mView = activity.findViewById(android.R.id.content).getRootView();
        mView.setDrawingCacheEnabled(true);
        Bitmap mCacheBmp = mView.getDrawingCache();
        if (mCacheBmp != null) {
            // Copied because destroyDrawingCache below releases the cache bitmap; stays null when
            // the view produced no cache.
            bitmap = mCacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        }
        mView.destroyDrawingCache();
        mView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    public static String captureScreenshot(Activity activity) {
        Bitmap bitmap = captureActivity(activity);

        if (bitmap != null) {
            // Screenshots go to Jabber/screenshot inside the app cache directory.
            String pictureDir = activity.getCacheDir() + "/Jabber/screenshot/";
            return saveBitmap(bitmap, pictureDir);
        } else {
            return null;
        }
    }
}
