/*
 * Builds timestamped file paths for audio recordings and photos, creating their folders first. It
 * derives a sibling "_m" file name from a photo path. It also loads a local image with its EXIF
 * rotation applied and can re-encode an image to a JPEG copy.
 */
package com.obletec.howler.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.obletec.howler.service.SystemServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class FileUtils {

    private final static String TAG = "FileUtils";

    public static String generateRecordingFilePath(SystemServiceProvider service) {

        String recordingFolder = service.getAudioFilePath();

        //Create directory if necessary
        File dir = new File(recordingFolder);
        // mkdirs runs only when the folder is missing; a failure is just logged and the path is
        // still returned.
        if ( !(dir.exists() || dir.mkdirs()) ) {

            android.util.Log.e(TAG,"Create recording path failed: " + recordingFolder);
        }

        // The file name is the current time in milliseconds, so two calls within the same
        // millisecond return the same path.
        return recordingFolder + File.separator + new Date().getTime() + ".mp4";
    }

    public static String generatePhotoFilePath(Context context){

        // Photos go under the app's private data directory, not external storage.
        String rootDir = context.getApplicationInfo().dataDir;
        String photoFolder = rootDir + File.separator + "photos";

        //Create directory if necessary
        File dir = new File(photoFolder);
        if ( !(dir.exists() || dir.mkdirs()) ) {

            android.util.Log.e(TAG,"Create photo path failed: " + photoFolder);
        }

        return photoFolder + File.separator + new Date().getTime() + ".jpg";
    }

    public static String generateSmallPhoto(String path){

        if (!TextUtils.isEmpty(path)) {

            StringBuilder stringBuilder = new StringBuilder(path);
            // Inserts "_m" before the last dot, e.g. "/p/123.jpg" becomes "/p/123_m.jpg". The path
            // must contain a dot: otherwise lastIndexOf returns -1 and StringBuilder.replace
            // throws. Null or empty paths are returned unchanged.
            stringBuilder.replace(path.lastIndexOf("."),path.lastIndexOf(".") + 1, "_m.");
            path = stringBuilder.toString();
        }

        return path;
    }

    /**
     * 复制图片
     *
     * @param srcPath
     *            源图片路径
     * @param desPath
     *            复制后图片路径
     * @return boolean
     */
    public boolean copyImage(String srcPath, String desPath) {
        // Returns true only when the source decoded as an image and the compress finished without
        // throwing.
        boolean copied = false;

        FileOutputStream fos = null;
        try {
            // The destination is created or truncated before the source is decoded, so a failed
            // decode still leaves an empty file at desPath.
            fos = new FileOutputStream(desPath);

            Bitmap bitmap = getImage(srcPath);
            if (bitmap != null) {
                // Quality 100 keeps the JPEG re-encode as close to the decoded bitmap as JPEG
                // allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                copied = true;
            }

        } catch (IOException | OutOfMemoryError e) {

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return copied;
    }

    /**
     * 加载图片本地图片
     *
     * @param url 图片url地址
     * @return Bitmap
     */
    public static Bitmap getImage(String url) throws IOException {
        Bitmap bitmap = null;

        InputStream is = new FileInputStream(url);

        BitmapFactory.Options opt = new BitmapFactory.Options();

        // A bounds-only pass reads the image size without allocating pixels; a file that is not a
        // decodable image reports -1 and the method returns null.
        opt.inJustDecodeBounds = true;

        opt.inDither = true;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;


        BitmapFactory.decodeStream(is, null, opt);

        is.close();

        //获取分辨率
        if (opt.outWidth == -1 || opt.outHeight == -1) return bitmap;

        // The first stream has been consumed, so the full decode opens the file again with fresh
        // options.
        BitmapFactory.Options option = new BitmapFactory.Options();

        option.inJustDecodeBounds = false;

        option.inDither = true;
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;

        InputStream fullStream = new FileInputStream(url);
        bitmap = BitmapFactory.decodeStream(fullStream, null, option);
        fullStream.close();
        //图片旋转
        ExifInterface exif = new ExifInterface(url);
        // A missing orientation tag counts as normal, leaving the bitmap unrotated.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only EXIF rotations of 90, 180 and 270 are applied; any other orientation leaves the
        // bitmap as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateImage(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateImage(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateImage(bitmap, 270);
                break;
        }

        return bitmap;
    }


    /**
     * 旋转图片
     *
     * @param angle 旋转角度
     * @throws OutOfMemoryError 当内存溢出时抛出
     */
    private static Bitmap rotateImage(Bitmap bitmap, float angle) throws OutOfMemoryError {
        // Returns a new rotated bitmap with filtering on; 90 and 270 swap width and height.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
