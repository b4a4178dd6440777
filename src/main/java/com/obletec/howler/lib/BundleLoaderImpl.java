/*
 * Unpacks the asset folder into internal storage: prepareBundleContent starts a recursive copy
 * from the asset "bundle" into getBundleFolderPath, and copyAsset walks the asset tree, creating
 * folders and streaming each file. Each call copies the whole tree, and FileOutputStream replaces
 * files already present. The first IOException stops the copy and is logged with the asset
 * version.
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.content.res.AssetManager;

import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the assets folder "bundle" into the app's files folder "bundle", keeping its layout. A
 * copy that fails is logged; whoever reads the folder then finds files missing.
 */
public class BundleLoaderImpl implements BundleLoader {
    private static final String BUNDLE_FOLDER = "bundle";

    private final Context context;

    public BundleLoaderImpl(Context context) {
        this.context = context;
    }

    @Override
    public void prepareBundleContent(SharedPreferences sharedPreferences, float assetVersion) {
        try {
            copyAsset(context.getAssets(), BUNDLE_FOLDER, new File(getBundleFolderPath()));
        } catch (IOException e) {
            Log.severe(this, "Fail to prepare bundle content " + assetVersion, e);
        }
    }

    @Override
    public String getBundleFolderPath() {
        // The trailing "/" lets a file name be appended directly to the returned path.
        return context.getFilesDir().getAbsolutePath() + "/" + BUNDLE_FOLDER + "/";
    }

    /**
     * A path with children is a folder; one without is a file.
     */
    private void copyAsset(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            // isDirectory is checked first because mkdirs returns false when the folder already
            // exists, which would otherwise throw on every run after the first.
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Cannot create " + dest);
            }
            for (String child : children) {
                // Children are names relative to path, so the asset path and the destination each
                // grow by one level.
                copyAsset(assets, path + "/" + child, new File(dest, child));
            }
            return;
        }
        InputStream in = assets.open(path);
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, ending the loop; data moves in chunks of
            // up to 8192 bytes.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when reading or writing fails, and the IOException
            // still reaches prepareBundleContent.
            in.close();
            out.close();
        }
    }
}
