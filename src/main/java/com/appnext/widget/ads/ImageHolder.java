/*
 * Supplies ad icon bitmaps through a file cache in the app's private files directory.
 * getBitmapIcon first tries to decode a stored file and, when none exists, downloads the image
 * over HTTP, saves it as PNG and trims the folder to the newest 30 files. Download, save and trim
 * failures are logged or caught, so the caller gets null instead of an exception.
 */
package com.appnext.widget.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.appnext.widget.core.Wrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageHolder {

    /**
     * Largest number of files kept in a cache folder after each new download.
     */
    private final int MAX_ITEMS = 30;
    private String absolutePath;

    public ImageHolder(Context context) {
        absolutePath = context.getFilesDir().getAbsolutePath();
    }


    private void clean(final String intentFolderPath) {
        try {
            clearOverflowImages(new File(intentFolderPath));
        } catch (Throwable t) {
            Wrapper.logException(t);
        }

    }

    private void clearOverflowImages(File intentFolder) {
        if (intentFolder.exists()) {
            File[] files = intentFolder.listFiles();
            if (files != null && files.length > MAX_ITEMS) {
                // Negating the comparison sorts newest first, so the files to delete sit at the
                // end.
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        return -Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
                    }
                });
                List<File> filesList = new ArrayList<>(Arrays.asList(files));
                // Deletes from index MAX_ITEMS onward; with 33 files the three oldest are removed.
                while (filesList.size() > MAX_ITEMS) {
                    filesList.get(MAX_ITEMS).delete();
                    filesList.remove(MAX_ITEMS);
                }
            }
        }
    }

    /**
     * Takes the last path segment without its query and appends any rnd parameter before the
     * extension, so a URL ending in /icon.png?rnd=7 yields icon_7.png. A parse error leaves the
     * plain name.
     */
    private String extractFileNameFromPath(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        try {
            Uri uri = Uri.parse(url);
            String rnd = uri.getQueryParameter("rnd");
            if (rnd != null && !rnd.equals("")) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.')) + "_" + rnd + fileName.substring(fileName.lastIndexOf('.'));
            }
        } catch (Throwable ignored) {

        }
        return fileName;
    }

    public Bitmap getBitmapFromFile(String fullPath) {
        File imagePath = new File(fullPath);
        Bitmap bmp = null;
        if (imagePath.exists()) {
            Wrapper.log(fullPath + "Image already stored");
            bmp = BitmapFactory.decodeFile(fullPath);
        }
        return bmp;
    }

    /**
     * Returns null on an I/O error or when the data cannot be decoded; the stream and connection
     * are closed in either case once the stream is open.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            java.net.URL url = new java.net.URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public Bitmap getBitmapIcon(String url, String folder, String filename, boolean showThumbnails) {
        String fullPath;
        Bitmap bmp = null;
        try {
            // Joins the strings directly, so folder needs a leading and a trailing slash;
            // AdsProvider passes the ad package name as filename.
            fullPath = this.absolutePath + folder + filename;
            Bitmap bmp2 = getBitmapFromFile(fullPath);
            if (bmp2 == null) {
                Wrapper.log(filename + "Image not stored, downloading...");
                bmp2 = getBitmapFromURL(url);
                Wrapper.log("Image full path:  " + fullPath);
                // A null download makes the PNG compress call throw; the outer catch absorbs it
                // and null is returned.
                saveBitmapToFile(bmp2, this.absolutePath + folder, filename);
                clean(this.absolutePath + folder);
                bmp = bmp2;
            } else {
                bmp = bmp2;
            }
        } catch (Throwable t) {

        }
        return bmp;
    }

    /**
     * Creates missing folders, then writes a PNG; an I/O error is only logged and leaves no usable
     * file behind for later reads.
     */
    public void saveBitmapToFile(Bitmap bmp, String path, String fileName) {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(path + fileName)) {
            boolean result = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            Wrapper.log("Image save result: " + result);
        } catch (IOException e) {
            Wrapper.log("Image save result Exception: " + e.getMessage());
        }
    }
}
