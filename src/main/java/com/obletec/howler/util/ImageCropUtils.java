/*
 * Drives avatar selection: a chooser offering the camera, which writes into a temp file on
 * external storage, and the gallery. The picked image goes to a square crop through the Crop
 * library, and the result is shown in an ImageView and saved as a JPEG in the app's temp folder.
 * The host Activity must pass the PICK_IMAGE result to handlePickImage and the CROP_IMAGE result
 * to handleCropResult. The context must be an Activity, since it is cast to one to start both
 * requests.
 */
package com.obletec.howler.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.obletec.howler.AppEnvironment;
import com.obletec.howler.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageCropUtils {

    private final static String TAG = "ImageCropUtils";
    public final static int PICK_IMAGE = 1;
    /**
     * Reuses the Crop library's own request code so crop results match what Crop.getOutput
     * expects.
     */
    public final static int CROP_IMAGE = Crop.REQUEST_CROP;

    private final Context context;
    private File tmpFile;
    /**
     * Stays null until a cropped avatar is saved; isSelectedAvatar and getAvatarFile read it.
     */
    private File imageFile;

    public ImageCropUtils(Context context) {

        this.context = context;
        createTmpFile();
    }

    private void createTmpFile(){

        // The camera writes into this file. Its content is how handlePickImage tells a capture
        // apart from a gallery pick (the host may create it empty when the camera is offered).
        tmpFile = new File(Environment.getExternalStorageDirectory(), "hl-tmp-avatar"+ new Date().getTime() + ".jpg");
    }

    public void selectProfileImage() {

        final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is told to write its capture into the current temp file.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));

        // The camera intent is the chooser's main target and the gallery is added as an extra
        // option.
        Intent chooserIntent = Intent.createChooser(cameraIntent, context.getString(R.string.select_image));

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ galleryIntent });

        ((Activity) context).startActivityForResult(chooserIntent ,PICK_IMAGE);
    }

    public void cropImage(Uri uri){

        assert uri != null;
        // Every crop writes to the same "cropped" file in the cache directory, replacing the
        // previous one.
        Uri destinationUri = Uri.fromFile(new File(context.getCacheDir(), "cropped"));

        Crop.of(uri, destinationUri).asSquare().start((Activity)context);
    }

    public void handlePickImage(Intent data){

        Uri imageUri = null;

        // 0. Check image exists in temp file
        if (tmpFile.length() > 0) {

            imageUri = Uri.fromFile(tmpFile);
            // A fresh name for the next pick, so a gallery pick after a cancelled or failed crop
            // is not mistaken for this capture.
            createTmpFile();
        } else if (data != null) {

            // 1. Additional picked exists?
            imageUri =data.getData();
        } else {

            // 2. Cannot get image from anywhere, give up
            Toast.makeText(context, R.string.cannot_crop, Toast.LENGTH_LONG).show();
        }

        // Only the toast branch leaves this null, and then no crop starts.
        if (imageUri != null) {

            cropImage(imageUri);
        }
    }

    public void handleCropResult(Intent result, ImageView target) {

        // The crop's output URI is read back from the result intent.
        Uri resultCropUri = Crop.getOutput(result);

        try {

            // The crop output is a file URI, so its path is decoded directly, with EXIF rotation
            // applied; a null bitmap makes saveCropImage return null and leaves no avatar
            // selected.
            Bitmap cropBitmap = FileUtils.getImage(resultCropUri.getPath());
            target.setImageBitmap(cropBitmap);

            // Each saved avatar gets a new millisecond-stamped name, so earlier saves are not
            // overwritten.
            String filePath = AppEnvironment.getAppEnvironment(context).getTempFolder() + File.separator + "avatar-" +
                    new Date().getTime() + ".jpg";

            imageFile = saveCropImage(cropBitmap,filePath);

            // A fresh temp name for the next pick once this crop has been handled.
            createTmpFile();
        }catch (IOException exp){

            Toast.makeText(context,context.getString(R.string.cannot_save_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null bitmap returns null without creating a file; otherwise the image is written as JPEG
     * at quality 90.
     */
    public File saveCropImage(Bitmap photo, String filePath) throws IOException {

        File out =null;

        if(null !=photo){

            out = new File(filePath);
            FileOutputStream outputStream = new FileOutputStream(out);
            photo.compress(Bitmap.CompressFormat.JPEG, 90,
                    outputStream);
            outputStream.flush();
            outputStream.close();
        }

        return out;
    }

    public File getAvatarFile() {
        return imageFile;
    }

    public boolean isSelectedAvatar(){

        return imageFile != null;
    }
}
