package com.ss.android.sdk.article.base;

import android.content.Context;
import android.os.Environment;

import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.FileUtils;

import java.io.File;

/**
 * Where the viewer's images are cached, by image key (the MD5 of the URL): first in the external
 * cache, else in the internal one; and saving an image to the gallery.
 */
public class ImageResolver {
    private final String primaryDir;
    private final String secondaryDir;

    public ImageResolver(Context context) {
        File cache = context.getExternalCacheDir();
        secondaryDir = new File(context.getCacheDir(), "images").getPath();
        // Without external storage both paths are the internal directory, so the fallback looks at
        // the same file.
        primaryDir = cache != null ? new File(cache, "images").getPath() : secondaryDir;
    }

    /** The cache file's name; also the tag its download progress is reported under. */
    public String getFileName(String key) {
        return key + ".dat";
    }

    public String getDirName(String key) {
        // The key is not used: every image shares one directory.
        return primaryDir;
    }

    /** The backup directory, used when the primary one can't be written. */
    public String getSecondaryDir(String key) {
        return secondaryDir;
    }

    public String getPrimaryPath(String key) {
        return new File(getDirName(key), getFileName(key)).getPath();
    }

    public String getSecondaryPath(String key) {
        return new File(getSecondaryDir(key), getFileName(key)).getPath();
    }

    /**
     * Copies the cached image of url into the public Pictures folder and tells the media scanner.
     * Returns false when the image is not cached yet or can't be written.
     */
    public boolean download(Context context, String key, String url) {
        File source = new File(getPrimaryPath(key));
        // The primary path first, then the backup; a file in neither means the image isn't cached
        // yet.
        if (!source.isFile()) {
            source = new File(getSecondaryPath(key));
        }
        if (!source.isFile()) {
            return false;
        }
        FileUtils.ImageType type = FileUtils.getImageType(source);
        // The extension follows the file's content, not the URL; anything not PNG or GIF is saved
        // as .jpg.
        String name = key + (type == FileUtils.ImageType.PNG ? ".png" : type == FileUtils.ImageType.GIF ? ".gif" : ".jpg");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The url argument is not used; the cached copy is found by key alone.
        if (!FileUtils.saveStream(FileUtils.openInputStream(source.getPath()), dir.getPath(), name)) {
            return false;
        }
        // The scan makes the new file show up in the gallery.
        AppUtils.scanMediaFile(context, new File(dir, name).getPath());
        return true;
    }
}
