/*
 * Holds file helpers: opening a file for reading, copying a stream into a file under a directory,
 * and recognising GIF, JPEG and PNG files by their leading bytes.
 */
package com.ss.android.download.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Returns null when the file is missing or cannot be opened; otherwise the caller owns the
     * returned stream and must close it.
     */
    public static InputStream openInputStream(String path) {
        File file = new File(path);

        if (!file.exists()) {
            return null;
        }

        try {
            return new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true only when the whole stream is written. Any existing file with that name is
     * overwritten. The finally block closes the input stream on every path once it is non-null,
     * including the early return when the directory cannot be made, so the caller must not reuse
     * it.
     */
    public static boolean saveStream(InputStream is, String dirPath, String fileName) {
        if (is == null) {
            return false;
        }

        OutputStream os = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return false;
                }
            }

            File out = new File(dir, fileName);
            os = new FileOutputStream(out);

            byte[] buffer = new byte[1024];
            int read;

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }

            os.flush();
            os.close();
            // Clearing the reference after a successful close keeps the finally block from closing
            // the stream a second time.
            os = null;
            is.close();
            is = null;
        } catch (Exception e) {
            Logger.d("FileUtils", "save inputstream error: " + e);
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                // ignored
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }

        return true;
    }

    public static enum ImageType {
        UNKNOWN,
        JPG,
        PNG,
        GIF
    }

    /**
     * Known leading-byte signatures. The 8-byte PNG one is the longest, which is why getImageType
     * reads 8 bytes.
     */
    private static final byte[] GIF87A_HEADER = new byte[]{'G', 'I', 'F', '8', '7', 'a'};
    private static final byte[] GIF89A_HEADER = new byte[]{'G', 'I', 'F', '8', '9', 'a'};
    private static final byte[] JPEG_HEADER = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] PNG_HEADER = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A,
            0x1A, 0x0A};

    public static ImageType getImageType(String filePath) {
        if (!StringUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            return getImageType(file);
        } else {
            return ImageType.UNKNOWN;
        }
    }

    public static ImageType getImageType(File file) {
        if (null == file || !file.exists()) {
            return ImageType.UNKNOWN;
        }

        ImageType type = ImageType.UNKNOWN;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // One read may fill fewer than 8 bytes. Unfilled slots stay zero, so a very short file
            // simply matches none of the signatures.
            byte[] header = new byte[8];
            fis.read(header);

            // GIF is tested first, then JPEG, then PNG. A file whose first three bytes equal
            // JPEG_HEADER returns JPG even if it is shorter than 8 bytes.
            if (startsWith(header, GIF89A_HEADER) || startsWith(header, GIF87A_HEADER)) {
                type = ImageType.GIF;
            } else if (startsWith(header, JPEG_HEADER)) {
                type = ImageType.JPG;
            } else if (startsWith(header, PNG_HEADER)) {
                type = ImageType.PNG;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }

        return type;
    }

    /**
     * Compares only the first prefix.length bytes of data, so data must be at least as long as
     * prefix; the 8-byte header meets this for every signature here.
     */
    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (null == data || null == prefix) {
            return false;
        }

        boolean result = true;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                result = false;
                break;
            }
        }

        return result;
    }
}
